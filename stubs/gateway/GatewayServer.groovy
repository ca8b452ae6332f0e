/*
 * Stand-in for the AppGallery Connect gateway, a server no one can reach from here. It serves on
 * localhost what UploadBackend calls: /agcp/token issues a token for the one client id and secret
 * given at start and refuses others; /agcp/upload/mapping and /agcp/upload/symbol accept a zip only
 * with a token it issued and only when the body is a readable zip holding files, keeping it under
 * <upload folder>/<appId>/<versionName>/<kind>/<fileName>. Each request is logged.
 * Usage: GatewayServer <port> <upload folder> <client id> <client secret>
 */
package gateway

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.util.zip.ZipInputStream

class GatewayServer {
    private final File uploadDir
    private final String clientId
    private final String clientSecret
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>())

    GatewayServer(File uploadDir, String clientId, String clientSecret) {
        this.uploadDir = uploadDir
        this.clientId = clientId
        this.clientSecret = clientSecret
    }

    static void main(String[] args) {
        HttpServer server = start(args[0] as int, new File(args[1]), args[2], args[3])
        println "gateway stand-in on http://localhost:${server.address.port}, uploads kept in ${new File(args[1]).absolutePath}"
    }

    // Port 0 takes a free port; the caller reads it from the server's address.
    static HttpServer start(int port, File uploadDir, String clientId, String clientSecret) {
        GatewayServer gateway = new GatewayServer(uploadDir, clientId, clientSecret)
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext('/agcp/token') { HttpExchange exchange -> gateway.answer(exchange, gateway.token(exchange)) }
        server.createContext('/agcp/upload/') { HttpExchange exchange -> gateway.answer(exchange, gateway.upload(exchange)) }
        server.start()
        return server
    }

    private Map token(HttpExchange exchange) {
        Map request = new Gson().fromJson(new String(exchange.requestBody.bytes, 'UTF-8'), Map)
        if (request?.client_id != clientId || request?.client_secret != clientSecret) {
            return [status: 401, resultCode: '401', message: 'unknown client id or secret']
        }
        String token = UUID.randomUUID().toString()
        tokens.add(token)
        return [status: 200, resultCode: '0', token: token]
    }

    private Map upload(HttpExchange exchange) {
        String kind = exchange.requestURI.path.substring('/agcp/upload/'.length())
        Map<String, String> query = (exchange.requestURI.rawQuery ?: '').split('&').findAll { it.contains('=') }
                .collectEntries { it.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') } }
        String auth = exchange.requestHeaders.getFirst('Authorization')
        byte[] body = exchange.requestBody.bytes
        if (!(kind in ['mapping', 'symbol'])) {
            return [status: 404, resultCode: '404', message: 'unknown upload kind ' + kind]
        }
        if (auth == null || !auth.startsWith('Bearer ') || !tokens.contains(auth.substring(7))) {
            return [status: 401, resultCode: '401', message: 'no valid client token']
        }
        if (!query.appId || !query.versionName || !query.fileName) {
            return [status: 400, resultCode: '400', message: 'appId, versionName and fileName are required']
        }
        if (!holdsFiles(body)) {
            return [status: 400, resultCode: '400', message: 'the body is not a readable zip holding files']
        }
        File target = new File(uploadDir, [query.appId, query.versionName, kind, query.fileName].join('/'))
        target.parentFile.mkdirs()
        target.bytes = body
        return [status: 200, resultCode: '0', message: 'stored as ' + target.path]
    }

    private static boolean holdsFiles(byte[] body) {
        try {
            new ZipInputStream(new ByteArrayInputStream(body)).withCloseable { zip ->
                int entries = 0
                while (zip.nextEntry != null) {
                    zip.transferTo(OutputStream.nullOutputStream())
                    entries++
                }
                return entries > 0
            }
        } catch (IOException e) {
            return false
        }
    }

    private void answer(HttpExchange exchange, Map answer) {
        int status = answer.remove('status') as int
        println "gateway: ${exchange.requestMethod} ${exchange.requestURI} -> ${answer.resultCode} ${answer.message ?: ''}"
        byte[] json = new Gson().toJson(answer).getBytes('UTF-8')
        exchange.responseHeaders.set('Content-Type', 'application/json')
        exchange.sendResponseHeaders(status, json.length)
        exchange.responseBody.withCloseable { it.write(json) }
    }
}
