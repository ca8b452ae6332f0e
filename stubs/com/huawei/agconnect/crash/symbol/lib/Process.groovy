/*
 * Stand-in for the crash symbol library's symbol generator, which no registry here serves. For each
 * .so file under the input folder it reads the ELF symbol table (.symtab, else .dynsym; 32 or 64
 * bit, either byte order) and writes one .txt into the output folder with a line per defined
 * function: address, size and name, sorted by address. No NDK tool is run.
 */
package com.huawei.agconnect.crash.symbol.lib

import com.huawei.agconnect.crash.symbol.lib.log.AGCLogger

import java.nio.ByteBuffer
import java.nio.ByteOrder

class Process {
    private static final int SHT_SYMTAB = 2
    private static final int SHT_DYNSYM = 11
    private static final int STT_FUNC = 2

    static void process(SymbolCLIArgs args) {
        File input = new File(args.inputPath)
        File output = new File(args.outputPath)
        output.mkdirs()
        input.eachFileRecurse { File so ->
            if (!so.isFile() || !so.name.endsWith('.so')) {
                return
            }
            // Libraries of several ABI folders keep apart through their relative path.
            String txtName = input.toPath().relativize(so.toPath()).toString().replace(File.separator, '_') + '.txt'
            try {
                List<List> symbols = readFunctions(so)
                new File(output, txtName).withWriter('UTF-8') { writer ->
                    symbols.each { writer.write(String.format('%016x %d %s%n', it[0], it[1], it[2])) }
                }
            } catch (Exception e) {
                AGCLogger.warn('skip ' + so + ': ' + e.getMessage())
            }
        }
    }

    // [address, size, name] of each defined function symbol, sorted by address.
    static List<List> readFunctions(File so) {
        ByteBuffer buf = ByteBuffer.wrap(so.bytes)
        if (buf.getInt(0) != 0x7f454c46) {
            throw new IOException('not an ELF file')
        }
        boolean is64 = buf.get(4) == 2
        buf.order(buf.get(5) == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN)
        long shoff = is64 ? buf.getLong(0x28) : Integer.toUnsignedLong(buf.getInt(0x20))
        int shentsize = Short.toUnsignedInt(buf.getShort(is64 ? 0x3A : 0x2E))
        int shnum = Short.toUnsignedInt(buf.getShort(is64 ? 0x3C : 0x30))
        List<Map> sections = (0..<shnum).collect { int i ->
            int at = (int) (shoff + i * shentsize)
            [type  : buf.getInt(at + 4),
             offset: is64 ? buf.getLong(at + 0x18) : Integer.toUnsignedLong(buf.getInt(at + 0x10)),
             size  : is64 ? buf.getLong(at + 0x20) : Integer.toUnsignedLong(buf.getInt(at + 0x14)),
             link  : buf.getInt(at + (is64 ? 0x28 : 0x18))]
        }
        Map table = sections.find { it.type == SHT_SYMTAB } ?: sections.find { it.type == SHT_DYNSYM }
        if (table == null) {
            return []
        }
        Map strings = sections[table.link as int]
        int entsize = is64 ? 24 : 16
        List<List> functions = []
        for (long at = table.offset; at + entsize <= table.offset + table.size; at += entsize) {
            int sym = (int) at
            int info = buf.get(sym + (is64 ? 4 : 12))
            int shndx = Short.toUnsignedInt(buf.getShort(sym + (is64 ? 6 : 14)))
            if ((info & 0xf) != STT_FUNC || shndx == 0) {
                continue
            }
            long value = is64 ? buf.getLong(sym + 8) : Integer.toUnsignedLong(buf.getInt(sym + 4))
            long size = is64 ? buf.getLong(sym + 16) : Integer.toUnsignedLong(buf.getInt(sym + 8))
            functions << [value, size, readString(buf, (int) (strings.offset + buf.getInt(sym)))]
        }
        return functions.sort { it[0] }
    }

    private static String readString(ByteBuffer buf, int at) {
        int end = at
        while (buf.get(end) != 0) {
            end++
        }
        return new String(buf.array(), at, end - at, 'UTF-8')
    }
}
