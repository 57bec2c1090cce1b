/*
 * Builds a chain of Gradle tasks that unpack Erlang dependency archives into the deps directory.
 * The returned dependencies task depends on clearBuild, clearBuild depends on
 * copyErlangDependencies, and copyErlangDependencies depends on clearOldDependencies unless the
 * local property is 'true'. The copy sources come from a closure, so the configuration is read
 * when the copy task's sources are resolved, not when the tasks are created.
 */
package com.calroto.gradle.erlang

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.Delete

class Dependencies {
    /**
     * Defines the dependency infrastructure for this project.
     *
     * There are 4 main outcomes:
     * <ul>
     *  <li/> a dependencies task which allows users to manually repopulate their dependencies.
     *  <li/> a copyErlangDependencies task which does the actual work involved in copying
     *        the dependencies.
     *  <li/> a clearBuild task which removes the build directory every time dependencies are
     *        refreshed to avoid conflict with stale artifacts.
     *  <li/> a clearOldDependencies task which clears the dependencies directory.
     * </ul>
     *
     * @param project the project that contains the source code.
     * @param erlang a configuration containing all dependencies.
     * @param depsDir a String with the deps directory.
     * @return a Task that installs dependencies.
     */
    public static Task dependencies(Project project, Configuration erlang, String depsDir) {

        // This is true only when the project property 'local' exists and equals the string 'true';
        // any other value, such as 'yes', gives false.
        Boolean sourceCompilationAllowed = project.hasProperty('local') ? 'true'.equals(project.property('local')) : false

        Delete clearOldDependencies = project.tasks.create('clearOldDependencies', Delete)
        clearOldDependencies.delete(project.file(depsDir))

        Copy copyErlangDependencies = project.tasks.create('copyErlangDependencies', Copy)
        copyErlangDependencies.from {
            List dependencyFiles = new LinkedList()
            Set seenFiles = new HashSet()
            for (File file in erlang.getFiles()) {
                String fileName = file.getName()
                // Archives are deduplicated by file name, so the first file with a given name
                // wins.
                if (!seenFiles.contains(fileName)) {
                    seenFiles.add(fileName)
                    // The dependency name is the text before the first hyphen, so
                    // 'lager-2.0.tar.gz' maps to the directory depsDir/lager.
                    String name = fileName.substring(0, fileName.indexOf('-'))
                    String dependencyRootDir = depsDir + '/' + name
                    // Locally available sources take precedence over the packaged dependency.
                    if (!sourceCompilationAllowed || !project.file(dependencyRootDir + '/src').exists()) {
                        // tarTree exposes the archive's contents, so the Copy task extracts them
                        // into depsDir instead of copying the archive file.
                        dependencyFiles.add(project.tarTree(file))
                    }
                }
            }
            return dependencyFiles
        }
        copyErlangDependencies.into project.file(depsDir)

        // In local mode the deps directory is kept, so existing src folders survive and their
        // archives are skipped; otherwise it is wiped before extraction.
        if (!sourceCompilationAllowed) {
            /*
             * Avoid clearOldDependencies every time.
             */
            copyErlangDependencies.dependsOn(clearOldDependencies)
        }

        Delete clearBuild = project.tasks.create('clearBuild', Delete)
        // The path is resolved against the project directory.
        clearBuild.delete(project.file("build"))
        clearBuild.dependsOn(copyErlangDependencies)

        // Running this task runs the whole chain above it.
        Task dependencies = project.tasks.create('dependencies')
        dependencies.dependsOn(clearBuild)
        return dependencies
    }
}
