package com.huawei.agconnect.agcp

import com.android.build.gradle.AppPlugin
import com.android.build.gradle.api.ApplicationVariant
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import gateway.GatewayServer
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.util.zip.ZipFile

import static org.junit.Assert.*

class AgcpPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    static File gatewayDir
    static HttpServer gateway

    @BeforeClass
    static void startGateway() {
        gatewayDir = File.createTempDir()
        // Port 0 lets the server take a free port, which config() reads back. The id and secret
        // must match config() or the token request is refused; the wrongSecret case relies on
        // that.
        gateway = GatewayServer.start(0, gatewayDir, 'test-id', 'test-secret')
    }

    @AfterClass
    static void stopGateway() {
        gateway.stop(0)
        gatewayDir.deleteDir()
    }

    private Map config() {
        // toString turns the GString into a String, so Gson writes it as a JSON string.
        [agcgw  : [url: "http://localhost:${gateway.address.port}".toString()],
         client : [appid: '100', client_id: 'test-id', client_secret: 'test-secret', package_name: 'com.example'],
         service: [analytics: [collector_url: 'collector.example']]]
    }

    // A project named name with the config written to configPath, the plugin applied and one variant.
    private Project project(String name, String configPath = 'src/release', Object json = config()) {
        File dir = tmp.newFolder()
        new File(dir, configPath).mkdirs()
        // A String is written as it is, so a test can supply text that is not a JSON object.
        new File(dir, configPath + '/agconnect-services.json').text = json instanceof String ? json : new Gson().toJson(json)
        Project project = ProjectBuilder.builder().withProjectDir(dir).withName(name)
                .withGradleUserHomeDir(tmp.newFolder()).build()
        project.pluginManager.apply(AppPlugin)
        // Applied after AppPlugin because the plugin reads project.android while it is being
        // applied.
        project.pluginManager.apply('com.huawei.agconnect.agcp')
        // The mapping task puts mapping.zip next to this file, in the project folder.
        new File(dir, 'mapping.txt').text = 'com.example.A -> a:\n'
        // Gradle's all callback also runs for variants added after it was set up, so adding the
        // variant now still registers the tasks.
        project.android.applicationVariants.add(new ApplicationVariant(name: 'release', dirName: 'release',
                versionName: '1.0', applicationId: 'com.example', mappingFile: new File(dir, 'mapping.txt')))
        return project
    }

    // Runs the closure and returns what it printed, with the message of anything it threw.
    private static String output(Closure run) {
        PrintStream out = System.out, err = System.err
        ByteArrayOutputStream buffer = new ByteArrayOutputStream()
        // Both streams go to one buffer because AGCLogger writes errors to standard error.
        System.setOut(new PrintStream(buffer, true))
        System.setErr(new PrintStream(buffer, true))
        try {
            run()
        } catch (GradleException e) {
            // System.out is still the buffer here, so the failure text is captured like other
            // output; other throwables propagate.
            println e.message
        } finally {
            System.setOut(out)
            System.setErr(err)
        }
        return buffer.toString()
    }

    private static String runTask(Project project, String name) {
        Task task = project.tasks.getByName(name)
        // Runs the actions in order outside Gradle's task graph.
        return output { task.actions.each { it.execute(task) } }
    }

    @Test
    void registersTasksOnlyForVariantsWithAConfigFile() {
        Project project = project('registers')
        // Nothing is written under src/debug, so the debug variant gets no tasks.
        project.android.applicationVariants.add(new ApplicationVariant(name: 'debug', dirName: 'debug'))
        assertEquals(['uploadReleaseMapping', 'uploadReleaseSymbol'], project.tasks.names.findAll { it.startsWith('upload') } as List)
    }

    @Test
    void uploadsTheMappingFile() {
        Project project = project('mapping')
        // Setting this after registration still counts, because the task is configured when
        // runTask realizes it with getByName.
        project.agcp.appVersion = '2.0'
        assertTrue(runTask(project, 'uploadReleaseMapping').contains('Upload mapping file success, appVersion is 2.0'))
        // The gateway keeps uploads under appId/versionName/kind/fileName: here 100 from the
        // config and 2.0 from appVersion.
        assertTrue(new File(gatewayDir, '100/2.0/mapping/mapping.zip').isFile())
    }

    @Test
    void uploadsSymbolsMadeFromTheNativeLibraries() {
        Project project = project('symbol')
        project.agcp.debugSoDirectory = System.getProperty('java.home') + '/lib'
        // Only needs to be an existing folder for the symbol arguments check.
        project.agcp.ndkDirectory = System.getProperty('java.home')
        assertTrue(runTask(project, 'uploadReleaseSymbol').contains('Upload symbol file success, appVersion is 1.0'))
        File zip = new File(gatewayDir, '100/1.0/symbol/symbol_1.zip')
        assertTrue(new ZipFile(zip).withCloseable { it.entries().toList()*.name.contains('libjava.so.txt') })
    }

    @Test
    void versionNameComesFromAppVersionThenFlavorThenVariant() {
        Project project = project('version')
        project.agcp.appVersion = '3.0'
        UploadTask task = project.tasks.getByName('uploadReleaseMapping')
        assertEquals('3.0', task.versionName)
        task.appVersion = ''
        task.variant.mergedFlavor.versionName = '2.5'
        assertEquals('2.5', task.versionName)
        task.variant.mergedFlavor.versionName = null
        assertEquals('1.0', task.versionName)
        task.variant.versionName = null
        // The message shows up in the captured output whether it is logged or thrown as a
        // GradleException.
        assertTrue(output { task.versionName }.contains('versionName is null'))
    }

    @Test
    void reportsBadConfigAndRefusedClient() {
        Map noAppId = config()
        noAppId.client.remove('appid')
        assertTrue(runTask(project('noAppId', 'src/release', noAppId), 'uploadReleaseMapping')
                .contains('please make sure client/appid is in the file'))
        // '[1, 2]' is valid JSON but not an object, so ConfigParser.parse throws.
        assertTrue(runTask(project('notJson', 'src/release', '[1, 2]'), 'uploadReleaseMapping')
                .contains('Failed to parse the AGConnect-Config file as JSON'))
        Map wrongSecret = config()
        wrongSecret.client.client_secret = 'wrong'
        assertTrue(runTask(project('wrongSecret', 'src/release', wrongSecret), 'uploadReleaseMapping')
                .contains('Can not get client token'))
    }

    @Test
    void logsTheEnvironmentOncePerProject() {
        // Both envA projects have the same name hash, so the environment is logged once for them
        // and once for envB: 2 in all.
        String log = output { project('envA'); project('envA'); project('envB') }
        assertEquals(2, log.count('Build Environment: AGConnect plugin version is'))
    }

    @Test
    void findsTheConfigFileOfAFlavouredVariantFromMostSpecific() {
        // 'free/release' gives src/free/release, then its segments in reverse order: src/release,
        // then src/free.
        assertEquals(['src/free/release', 'src/release', 'src/free'], ConfigFileLocation.getLocations('free/release'))
        // The config is only in the flavor folder, the last location searched.
        Project project = project('flavour', 'src/free')
        project.android.applicationVariants.add(new ApplicationVariant(name: 'freeRelease', dirName: 'free/release'))
        assertNotNull(project.tasks.findByName('uploadFreeReleaseMapping'))
    }

    @Test
    void comparesVersionsNumericallyBySegment() {
        // 10 beats 9 numerically, though it would sort lower as text.
        assertEquals(1, GradleVersionTool.compareVersion('10.0', '9.9'))
        assertEquals(0, GradleVersionTool.compareVersion('3.5', '3_5_0'))
        assertEquals(-1, GradleVersionTool.compareVersion('3.5', '3.5.1'))
    }

    @Test
    void zipsSymbolFilesInBatchesOfFifty() {
        File dir = tmp.newFolder()
        (1..50).each { new File(dir, "lib${it}.txt").text = it }
        assertEquals(1, SymbolTask.zipSymbol(dir.path).size())
        new File(dir, 'lib51.txt').text = '51'
        // Fifty files fit in one zip; the 51st starts a second zip that holds only that file.
        assertEquals([50, 1], SymbolTask.zipSymbol(dir.path).collect { new ZipFile(it).withCloseable { it.size() } })
    }
}
