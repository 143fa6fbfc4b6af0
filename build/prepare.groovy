// Build step (gmavenplus, initialize): puts the androidx AARs' classes on Maven's class paths,
// makes R classes and the resources package with Debian's aapt, and writes Robolectric's
// test_config.properties.
import groovy.ant.AntBuilder
import org.apache.maven.artifact.handler.ArtifactHandler

def target = new File(project.build.directory)
def ant = new AntBuilder()
def jarHandler = [
  getExtension: { 'jar' }, getDirectory: { null }, getClassifier: { null },
  getPackaging: { 'jar' }, isIncludesDependencies: { false }, getLanguage: { 'java' },
  isAddedToClasspath: { true },
] as ArtifactHandler

def resDirs = []
def packages = []
def activities = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
  def dir = new File(target, "aar/${a.groupId}/${a.artifactId}-${a.version}")
  if (!dir.exists()) {
    ant.unzip(src: a.file, dest: dir)
    def classes = new File(dir, 'classes.jar')
    if (!classes.exists()) ant.jar(destfile: classes, whenmanifestonly: 'create')
    def libs = new File(dir, 'libs')
    if (libs.exists()) libs.eachFileMatch(~/.*\.jar/) { lib ->
      ant.jar(destfile: classes, update: true) { zipfileset(src: lib) }
    }
  }
  a.file = new File(dir, 'classes.jar')
  a.artifactHandler = jarHandler
  def manifest = new File(dir, 'AndroidManifest.xml')
  def xml = manifest.exists() ? manifest.getText('UTF-8') : ''
  def rtxt = new File(dir, 'R.txt')
  def pkg = xml =~ /package="([^"]+)"/
  if (pkg.find() && rtxt.exists() && rtxt.length() > 0) packages << pkg.group(1)
  activities.addAll((xml =~ /(?s)<activity\b(?:[^>]*?\/>|.*?<\/activity>)/).collect { it })
  def res = new File(dir, 'res')
  if (res.exists()) {
    // aapt v1 knows neither resource folders above -v29, <id name=""/>, nor android:lStar.
    def copy = new File(target, "aar-res/${a.groupId}-${a.artifactId}")
    if (!copy.exists()) {
      res.eachDir { d ->
        def m = d.name =~ /-v(\d+)/
        if (m.find() && m.group(1).toInteger() > 29) return
        def out = new File(copy, d.name); out.mkdirs()
        d.eachFile { f ->
          def text = f.name.endsWith('.xml') ? f.getText('UTF-8') : null
          if (text == null) { new File(out, f.name).bytes = f.bytes; return }
          text = text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
          text = text.replaceAll(/<item name="android:lStar"[^<]*<\/item>|<attr name="android:lStar"\s*\/>/, '')
            .replaceAll(/\s*android:lStar="[^"]*"/, '')
          new File(out, f.name).setText(text, 'UTF-8')
        }
      }
    }
    if (copy.exists()) resDirs << copy
  }
}

def app = new File(project.basedir, 'src/main/AndroidManifest.xml').getText('UTF-8')
def merged = new File(target, 'android/AndroidManifest.xml')
merged.parentFile.mkdirs()
merged.setText(app.replace('</application>', activities.join('\n') + '\n</application>'), 'UTF-8')

def gen = new File(target, 'generated-sources/aapt')
gen.mkdirs()
def apk = new File(target, 'android/resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
  '-M', merged.path, '-I', '/usr/share/android-framework-res/framework-res.apk',
  '-S', new File(project.basedir, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
if (packages) cmd += ['--extra-packages', packages.unique().join(':')]
cmd += ['-J', gen.path, '-F', apk.path]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)
project.addCompileSourceRoot(gen.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${merged.path}\nandroid_resource_apk=${apk.path}\n" +
  "android_custom_package=ru.ralvevex.pos\n"

// The replacement server's TLS key (stubs/), the trust store the test JVM uses for it, and the hosts
// file that points the venues' names at this machine.
def tls = new File(target, 'stub-tls')
if (!new File(tls, 'trust.p12').exists()) {
  tls.mkdirs()
  def keytool = new File(System.getProperty('java.home'), 'bin/keytool').path
  def run = { List args ->
    def p = ([keytool] + args).execute(null, tls)
    def out = new StringBuilder(); p.consumeProcessOutput(out, out)
    if (p.waitFor() != 0) throw new RuntimeException("keytool failed:\n" + out)
  }
  run(['-genkeypair', '-keystore', 'server.p12', '-storetype', 'PKCS12', '-storepass', 'changeit',
       '-alias', 'venue', '-keyalg', 'EC', '-groupname', 'secp256r1', '-validity', '3650',
       '-dname', 'CN=tills.example', '-ext', 'SAN=dns:*.tills.example,dns:venue-one.example'])
  run(['-exportcert', '-keystore', 'server.p12', '-storepass', 'changeit', '-alias', 'venue', '-file', 'venue.cer'])
  run(['-importcert', '-noprompt', '-keystore', 'trust.p12', '-storetype', 'PKCS12', '-storepass', 'changeit',
       '-alias', 'venue', '-file', 'venue.cer'])
}
def address = session.userProperties['stub.address'] ?: project.properties['stub.address']
new File(tls, 'hosts').text = "127.0.0.1 localhost\n${address} demo.tills.example hall.tills.example venue-one.example\n"
