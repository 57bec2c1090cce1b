/*
 * Wires an Erlang build into Gradle: the 'erlang' configuration and one deps directory go to the
 * Dependencies, Compile and Publish helpers, the Dependencies task is handed to Compile, and
 * publish depends on compile.
 */
package com.calroto.gradle.erlang

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.plugins.BasePlugin

class ErlangPlugin implements Plugin<Project> {

    void apply(Project project) {
        project.getPlugins().apply(BasePlugin)

        Configuration erlang = project.getConfigurations().create('erlang')
        project.extensions.create('erlangCompile', ErlangOptions)

        // A depsDir project property overrides the directory; without it, 'deps' is used.
        String depsDir = project.hasProperty('depsDir') ? project.property('depsDir') : 'deps'

        Task dependencies = Dependencies.dependencies(project, erlang, depsDir)
        Task compile = Compile.compile(project, erlang, dependencies, depsDir)

        Task publish = Publish.publish(project, erlang)
        publish.dependsOn(compile)
    }

    static class ErlangOptions {
        /**
         * Empty unless set through the erlangCompile extension.
         */
        String[] options = []
    }
}
