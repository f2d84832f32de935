// The Android steps Maven lacks, run by gmavenplus at initialize (../shared/BUILD-NOTES.md):
// each AAR's classes onto the class paths, the resource apk made by Debian's aapt, the libraries'
// R classes with the ids of that apk, and the file that points Robolectric at the apk.
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def base = project.basedir
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true

// The AAR unzipped once; its classes.jar (with libs/*.jar joined in) stands for the artifact.
def aars = project.artifacts.findAll { it.type == 'aar' }.collect { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    def jar = new File(dir, 'all-classes.jar')
    if (!jar.exists()) {
        def zip = new ZipFile(a.file)
        zip.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(e).bytes
        }
        zip.close()
        def parts = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.toList() ?: [])
        def names = [] as Set
        new ZipOutputStream(jar.newOutputStream()).withCloseable { zos ->
            parts.findAll { it.name.endsWith('.jar') && it.exists() }.each { part ->
                def pz = new ZipFile(part)
                pz.entries().findAll { !it.directory && names.add(it.name) }.each { e ->
                    zos.putNextEntry(new ZipEntry(e.name))
                    zos.write(pz.getInputStream(e).bytes)
                    zos.closeEntry()
                }
                pz.close()
            }
        }
    }
    a.file = jar
    a.artifactHandler = handler
    dir
}

// aapt 1 knows the attributes of API 29: newer android: attributes are renamed to local ones in
// declare-styleable (the R field keeps its name) and dropped from styles; <id/> becomes <item type="id"/>.
def framework = '/usr/share/android-framework-res/framework-res.apk'
def known = ['aapt', 'dump', 'resources', framework].execute().text.findAll(/android:attr\/(\w+)/) { it[1] } as Set
def resDirs = []
aars.findAll { new File(it, 'res').isDirectory() }.each { dir ->
    def res = new File(target, "res/${dir.name}")
    res.deleteDir()
    new File(dir, 'res').eachFileRecurse(groovy.io.FileType.FILES) { f ->
        def out = new File(res, f.path.substring(new File(dir, 'res').path.length()))
        out.parentFile.mkdirs()
        if (!f.name.endsWith('.xml') || !f.parentFile.name.startsWith('values')) { out.bytes = f.bytes; return }
        out.text = f.getText('UTF-8')
            .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            .replaceAll(/(?s)<item name="android:(\w+)"[^>]*>.*?<\/item>/) { all, name -> name in known ? all : '' }
            .replaceAll(/<attr name="android:(\w+)"\s*\/>/) { all, name ->
                name in known ? all : "<attr name=\"android_$name\" format=\"reference|color|float|dimension|integer|boolean|string|enum|flags\"/>"
            }
    }
    resDirs << res
}

def symbols = new File(target, 'robolectric')
def rDir = new File(target, 'generated-sources/r')
symbols.mkdirs()
rDir.mkdirs()
def aapt = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
            '-M', "$base/src/main/AndroidManifest.xml", '-I', framework, '-S', "$base/src/main/res"] +
        resDirs.collectMany { ['-S', it.path] } +
        ['-J', rDir.path, '--output-text-symbols', symbols.path, '-F', "$symbols/resources.ap_"]
def proc = aapt.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")

// Each library reads its own R: written from the AAR's R.txt names with the values of the app's R.txt.
def values = [:]
new File(symbols, 'R.txt').eachLine { line ->
    def m = line =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
    if (m) values["${m[0][2]} ${m[0][3]}"] = [m[0][1], m[0][4]]
}
def byPackage = [:].withDefault { [] as Set }
aars.each { dir ->
    def txt = new File(dir, 'R.txt')
    if (!txt.exists() || !txt.text.trim()) return
    def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    txt.eachLine { line ->
        def m = line =~ /^int(?:\[\])? (\w+) (\w+) /
        if (m && values["${m[0][1]} ${m[0][2]}"]) byPackage[pkg] << "${m[0][1]} ${m[0][2]}"
    }
}
byPackage.each { pkg, keys ->
    def java = new StringBuilder("package $pkg;\n\npublic final class R {\n")
    keys.groupBy { it.split(' ')[0] }.each { type, names ->
        java << "  public static final class $type {\n"
        names.each { key ->
            def (jtype, value) = values[key]
            java << "    public static final $jtype ${key.split(' ')[1]} = ${value.replace('{', '{ ').replace('}', ' }')};\n"
        }
        java << "  }\n"
    }
    java << "}\n"
    def out = new File(rDir, pkg.replace('.', '/') + '/R.java')
    out.parentFile.mkdirs()
    out.text = java.toString()
}
project.addCompileSourceRoot(rDir.path)

// Robolectric's binary resource mode reads the manifest and the apk from here.
def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$symbols/resources.ap_
android_custom_package=ru.gartania.app
"""
