/*
 * Builds the Gradle task graph that compiles an Erlang project. compile() always registers
 * compileLocalDependencies, then returns either a rebar-driven Exec task or a plain "compile"
 * task. Local dependency builds are wired in only after project evaluation. The plain task depends
 * on ensureEbin, on createApp (which writes the .app file with its module list filled in), and on
 * one erlc Exec task per .erl or .core file in src. The private helpers only create and configure
 * Exec tasks; compile() decides how they depend on each other.
 */
package com.calroto.gradle.erlang

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.Exec

class Compile {

    /**
     * Picks source files by suffix alone; the same list feeds both the .app module list and the
     * per-file compile tasks.
     */
    private static FileFilter erlAndCoreFileFilter = new FileFilter() {
        @Override
        boolean accept(File pathname) {
            return pathname.name.endsWith('.erl') || pathname.name.endsWith('.core')
        }
    }

    private static final List<String> erlangBaseArgs = Arrays.asList(
            "-v",
            "-o", "ebin/",
            "+debug_info",
            "+warn_export_all",
            "+warn_export_vars",
            "+warn_shadow_vars",
            "+warn_obsolete_guard",

            // Make sure "ebin" is the first code path element
            // After this, dependency ebins may be appended
            "-pa", "ebin",

            // Always include the 'include' folder
            "-I", "include"
    )

    static Task compile(Project project, Configuration erlang, Task dependencies, String depsDir) {

        Task compileLocalDependencies = project.tasks.create("compileLocalDependencies")
        compileLocalDependencies.dependsOn(dependencies)

        // Find and compile dependencies contained within local source
        project.afterEvaluate {

            // Runs after evaluation, so dependencies the build script adds to the configuration
            // later are still seen when erlang.files resolves it.
            for (File file : erlang.files) {

                String fileName = file.name
                // The dependency name is the text before the first hyphen, e.g. "cowboy-1.0.0.zip"
                // gives "cowboy"; a file name with no hyphen gives indexOf -1, and substring then
                // throws.
                String name = fileName.substring(0, fileName.indexOf("-"))
                String dependencyRootDir = depsDir + "/" + name

                // Only local non-empty dependencies
                if (project.file(dependencyRootDir + "/src").exists()) {
                    // E.g. "cowboy" gives compileDependencyCowboy; tasks.create throws if two
                    // files share the same prefix.
                    String taskName = "compileDependency" + name.capitalize()
                    // build.gradle is checked before rebar.config; a src folder with neither adds
                    // no task.
                    if (project.file(dependencyRootDir + "/build.gradle").exists()) {
                        compileLocalDependencies.dependsOn(gradleCompile(project, taskName, dependencyRootDir, ".."))
                    } else if (project.file(dependencyRootDir + "/rebar.config").exists()) {
                        compileLocalDependencies.dependsOn(rebarCompile(project, taskName, dependencyRootDir, ".."))
                    }
                }
            }
        }

        // If this project is managed by rebar, delegate to it
        if (project.file("rebar.config").exists()) {
            // Keeps the task name "compile", so callers get the same name on both paths.
            Task compile = rebarCompile(project, "compile", ".", depsDir)
            compile.dependsOn(compileLocalDependencies)
            return compile
        }

        // Otherwise, assume standard directory structure and compile from source

        Task ensureEbin = project.task("ensureEbin") << {
            project.mkdir "ebin"
        }
        ensureEbin.outputs.dir "ebin"
        ensureEbin.dependsOn(compileLocalDependencies)

        // Find containing modules for .app file
        File src = project.file("src")
        List erlAndCoreFiles = Arrays.asList(src.listFiles(Compile.erlAndCoreFileFilter) ?: new File[0])
        List moduleNames = new ArrayList()
        for (File file : erlAndCoreFiles) {
            // Drops only the last extension, e.g. "my_mod.erl" becomes "my_mod".
            moduleNames.add(file.name.substring(0, file.name.lastIndexOf(".")))
        }
        String modules = moduleNames.join(", ")

        Copy createApp = project.tasks.create("createApp", Copy)
        createApp.from("src/" + project.property("artifactId") + ".app.src")
        // Each line's closing "]}." gets the module list spliced in, e.g. "[{vsn, "1"}]}." becomes
        // "[{vsn, "1"}, {modules, [a, b]}]}.".
        createApp.filter { line ->
            return line.replaceAll("]\\s*}\\s*\\.", ", {modules, [" + modules + "]}]}.")
        }
        createApp.inputs.property("modules", modules)
        createApp.into project.file("ebin")
        createApp.rename ".*", project.property("artifactId") + ".app"
        createApp.dependsOn(ensureEbin)

        Task compile = project.task("compile")
        compile.dependsOn(ensureEbin)
        compile.dependsOn(createApp)

        if (src != null && src.exists() && src.isDirectory()) {
            for (File file : erlAndCoreFiles) {
                // Each file task also depends on ensureEbin, so ebin exists before erlc writes its
                // .beam there.
                compile.dependsOn(erlangCompileTask(project, file, depsDir).dependsOn(ensureEbin))
            }
        }

        return compile
    }

    /**
     * Runs the rebar script found in the target directory itself, with skip_deps so only that
     * project is built.
     */
    private static Exec rebarCompile(Project project, String name, String directory, String depsFolder) {
        Exec compile = project.tasks.create(name, Exec)
        compile.workingDir(directory)
        compile.executable(project.file(directory + "/rebar"))
        compile.inputs.dir(directory + "/src")
        compile.outputs.dir(directory + "/ebin")
        compile.args('compile', 'skip_deps=true', 'deps_dir=' + depsFolder)
        return compile
    }

    private static Exec gradleCompile(Project project, String name, String directory, String depsFolder) {
        Exec compile = project.tasks.create(name, Exec)
        compile.workingDir(directory)
        compile.executable("gradle")
        compile.inputs.dir(directory + "/src")
        compile.outputs.dir(directory + "/ebin")
        // Builds against the parent's deps folder in local mode, so the parent's deps are kept.
        compile.args("-PdepsDir=" + depsFolder, "-Plocal=true", "compile")
        return compile
    }

    private static Exec erlangCompileTask(Project project, File file, String depsDir) {
        List nameParts = new ArrayList()
        String moduleName = file.name.substring(0, file.name.lastIndexOf("."))
        for (String part : moduleName.split("_")) {
            nameParts.add(part.capitalize())
        }

        // Underscores become capitals, e.g. "my_mod.erl" gives compileFileMyMod.
        String name = "compileFile" + nameParts.join("")

        Exec compile = project.tasks.create(name, Exec)
        compile.inputs.file(file)
        compile.outputs.file("ebin/" + moduleName + ".beam")
        // Arguments are built at execution time, so the listing reflects the deps folder after
        // dependency tasks have run.
        compile.doFirst {
            File deps = project.file(depsDir)

            List arguments = new ArrayList()
            arguments.addAll(Compile.erlangBaseArgs)

            arguments.addAll(project.erlangCompile.options)

            // Deps includes
            arguments.add("-I")
            arguments.add(deps.path)

            // Deps code paths
            for (File dep : deps.listFiles()) {
                arguments.add("-pa")
                arguments.add(deps.path + "/" + dep.name + "/ebin")
            }

            // This file
            arguments.add(file.path)

            return compile.executable("erlc").args(arguments)
        }
        return compile
    }

}
