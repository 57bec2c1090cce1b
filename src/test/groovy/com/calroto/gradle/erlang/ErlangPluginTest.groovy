/*
 * Runs Debian's gradle on small Erlang projects written into a temporary folder, with the built
 * plugin on their buildscript classpath, and reads what the jobs made.
 */
package com.calroto.gradle.erlang

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class ErlangPluginTest {

    // Built with an absolute path because each build runs from its own temporary project folder;
    // the path resolves against the test JVM's working directory when the class loads, so the
    // tests must start where target/classes exists.
    private static final String applyPlugin = """
buildscript { dependencies { classpath files('${new File('target/classes').absolutePath}') } }
apply plugin: com.calroto.gradle.erlang.ErlangPlugin
"""

    // Each test gets a fresh root, so several tests can reuse the project path 'app' without
    // seeing each other's files.
    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    /** Writes an Erlang project: build.gradle gets the plugin applied ahead of buildScript. */
    private File project(String path, String artifactId, String buildScript, Map<String, String> files) {
        // The generated build.gradle, gradle.properties and app.src come after the caller's map in
        // the '+', so they replace any caller entry with the same name; the app.src key is turned
        // into a String so it matches as a map key.
        File dir = new File(temp.root, path)
        (files + ['build.gradle'     : applyPlugin + buildScript,
                  'gradle.properties': "artifactId=${artifactId}\nversion=1.0\n",
                  ("src/${artifactId}.app.src".toString()): "{application, ${artifactId}, [{vsn, \"1.0\"}]}.\n"])
                .each { name, text -> write(new File(dir, name), text) }
        return dir
    }

    private static void write(File file, String text) {
        // Parent folders are made first because paths such as deps/hello/src/hello.erl are nested
        // and new.
        file.parentFile.mkdirs()
        file.text = text
    }

    private static String run(File dir, List<String> command) {
        // A null environment makes the child inherit this process's environment, and dir becomes
        // its working directory.
        Process process = command.execute(null, dir)
        StringBuffer output = new StringBuffer()
        // Stdout and stderr go into one buffer, and both streams are drained until the process
        // exits, so a chatty process cannot stall on a full pipe.
        process.waitForProcessOutput(output, output)
        // The combined output is the failure message, so a failing build or erl call shows its own
        // errors.
        assertEquals(output.toString(), 0, process.exitValue())
        return output.toString()
    }

    // Quiet mode keeps Gradle's progress text out of the returned output.
    private static String gradle(File dir, String... args) { run(dir, ['gradle', '-q'] + args.toList()) }

    private static String erl(File dir, String expression) {
        // ebin is added to the code path so freshly compiled modules load; the term is printed
        // with ~p, so an atom result comes back as plain text such as greeting.
        run(dir, ['erl', '-noshell', '-pa', 'ebin', '-eval', "io:format(\"~p\", [${expression}]), halt()."]).trim()
    }

    // export_all lets the tests call any function in the module without an export list.
    private static String module(String name, String body) { "-module(${name}).\n-compile(export_all).\n${body}\n" }

    private File rebarDependency(File dir, String name) {
        write(new File(dir, 'rebar.config'), '')
        // Copies the installed rebar into the project; copying the bytes does not carry the
        // executable bit, hence the next line.
        new File(dir, 'rebar').bytes = new File('/usr/bin/rebar').bytes
        new File(dir, 'rebar').setExecutable(true)
        write(new File(dir, "src/${name}.app.src"), "{application, ${name}, [{vsn, \"1\"}]}.\n")
        write(new File(dir, "src/${name}.erl"), module(name, 'f() -> ok.'))
        return dir
    }

    @Test
    void compileUsesOptionsAndListsModulesInApp() {
        // hello:g() returns greeting only if -DGREETING reaches the compiler, and my_mod calling
        // hello checks that modules see each other in ebin.
        File dir = project('app', 'app', "erlangCompile { options = ['-DGREETING'] }", [
            'src/hello.erl' : module('hello', '-ifdef(GREETING).\ng() -> greeting.\n-else.\ng() -> plain.\n-endif.'),
            'src/my_mod.erl': module('my_mod', 'f() -> hello:g().')])
        gradle(dir, 'compile')
        assertEquals('greeting', erl(dir, 'my_mod:f()'))
        assertTrue(new File(dir, 'ebin/app.app').text.contains('{modules, [hello, my_mod]}'))
    }

    @Test
    void compileRebuildsEditedAndAddedSources() {
        File dir = project('app', 'app', '', ['src/hello.erl': module('hello', 'g() -> old.')])
        gradle(dir, 'compile')
        // Editing one source and adding another between two compile runs checks that the second
        // run is not skipped as up to date.
        write(new File(dir, 'src/hello.erl'), module('hello', 'g() -> new.'))
        write(new File(dir, 'src/extra.erl'), module('extra', 'f() -> ok.'))
        gradle(dir, 'compile')
        assertEquals('new', erl(dir, 'hello:g()'))
        assertTrue(new File(dir, 'ebin/app.app').text.contains('extra'))
        // A project with no src directory yet still applies the plugin and compiles.
        File empty = project('empty', 'empty', '', [:])
        // project() always writes src/empty.app.src, so the whole src folder is removed to get a
        // project without one.
        new File(empty, 'src').deleteDir()
        gradle(empty, 'compile')
    }

    @Test
    void compileRunsTheProjectsRebar() {
        File dir = rebarDependency(project('reb', 'reb', '', [:]), 'reb')
        gradle(dir, 'compile')
        assertEquals('ok', erl(dir, 'reb:f()'))
    }

    @Test
    void dependenciesUnpacksArchivesAndKeepsLocalSourcesOnlyWhenLocalIsTrue() {
        // pack holds the tarball's contents; deps/stale and build/old are planted to check that
        // dependencies clears both folders.
        File dir = project('app', 'app', "dependencies { erlang files('hello-1.0.tgz') }", [
            'pack/hello/ebin/hello.app': 'packed', 'deps/stale': '', 'build/old': ''])
        run(dir, ['tar', 'czf', 'hello-1.0.tgz', '-C', 'pack', 'hello'])
        gradle(dir, 'dependencies')
        assertEquals('packed', new File(dir, 'deps/hello/ebin/hello.app').text)
        assertFalse(new File(dir, 'deps/stale').exists())
        assertFalse(new File(dir, 'build').exists())

        // A src folder marks deps/hello as local sources, and ebin is removed so a re-unpack would
        // be visible.
        write(new File(dir, 'deps/hello/src/hello.erl'), '')
        new File(dir, 'deps/hello/ebin').deleteDir()
        gradle(dir, 'dependencies', '-Plocal=true')
        assertTrue(new File(dir, 'deps/hello/src').exists())
        assertFalse(new File(dir, 'deps/hello/ebin').exists())

        // Only the value true keeps local sources; yes unpacks the archive again, wiping src and
        // restoring ebin.
        gradle(dir, 'dependencies', '-Plocal=yes')
        assertFalse(new File(dir, 'deps/hello/src').exists())
        assertTrue(new File(dir, 'deps/hello/ebin/hello.app').exists())
    }

    @Test
    void localRebarAndGradleDependenciesAreCompiledFirst() {
        // The two archives are never created; with -Plocal=true the build succeeds from the
        // sources written under deps.
        File dir = project('app', 'app', "dependencies { erlang files('dep-1.0.tgz', 'hello-1.0.tgz') }", [
            'src/caller.erl': module('caller', 'f() -> {dep:f(), hello:g()}.')])
        rebarDependency(new File(dir, 'deps/dep'), 'dep')
        project('app/deps/hello', 'hello', '', ['src/hello.erl': module('hello', 'g() -> hi.')])
        gradle(dir, 'compile', '-Plocal=true')
        assertTrue(new File(dir, 'deps/dep/ebin/dep.beam').exists())
        assertTrue(new File(dir, 'deps/hello/ebin/hello.beam').exists())
        assertTrue(new File(dir, 'ebin/caller.beam').exists())
    }

    @Test
    void erlangTarArchivesEbinWithoutSources() {
        File dir = project('app', 'app', '', ['src/hello.erl': module('hello', 'g() -> ok.')])
        gradle(dir, 'erlangTar')
        // The archive name comes from artifactId and version in gradle.properties, giving
        // app-1.0.tgz.
        List<String> entries = run(dir, ['tar', 'tzf', 'build/distributions/app-1.0.tgz']).readLines()
        assertTrue(entries.contains('app/ebin/hello.beam'))
        // Checking for src in any entry also rules out the app.src file.
        assertFalse(entries.any { it.contains('src') })
    }

    @Test
    void publishedComponentIsUnpackedByDependencies() {
        // One file-based Ivy repository is shared by the publishing project and the consuming one.
        String ivy = "ivy { url '${new File(temp.root, 'ivy').toURI()}' }"
        File lib = project('lib', 'lib', """
apply plugin: 'ivy-publish'
group = 'org.example'
publishing {
    publications { erlang(IvyPublication) { from components.erlang } }
    repositories { ${ivy} }
}""", ['src/lib.erl': module('lib', 'f() -> published.')])
        gradle(lib, 'publish')
        File published = new File(temp.root, 'ivy/org.example/lib/1.0')
        assertTrue(new File(published, 'lib-1.0.tgz').exists())
        assertTrue(new File(published, 'ivy-1.0.xml').text.contains('conf="erlang"'))

        File app = project('app', 'app', "repositories { ${ivy} }\ndependencies { erlang 'org.example:lib:1.0' }", [
            'src/caller.erl': module('caller', 'f() -> lib:f().')])
        // dependencies fetches lib from the repository and unpacks it before compile runs against
        // it.
        gradle(app, 'dependencies')
        assertTrue(new File(app, 'deps/lib/ebin/lib.beam').exists())
        gradle(app, 'compile')
        assertTrue(new File(app, 'ebin/caller.beam').exists())
    }
}
