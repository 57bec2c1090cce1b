/*
 * Sets up a Gradle project to publish an Erlang build as a gzipped tarball. A Delete task empties
 * the staging root, then a Copy task stages the project directory, minus sources, dependencies and
 * build files, under a folder named by the artifactId property. A Tar task then archives the
 * staging root. The archive is added as an artifact of the given configuration, offered as a
 * publication candidate, and wrapped in an 'erlang' component along with that configuration's
 * module dependencies.
 */
package com.calroto.gradle.erlang

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.DependencySet
import org.gradle.api.artifacts.ModuleDependency
import org.gradle.api.artifacts.PublishArtifact
import org.gradle.api.internal.artifacts.publish.ArchivePublishArtifact
import org.gradle.api.internal.component.SoftwareComponentInternal
import org.gradle.api.internal.component.UsageContext
import org.gradle.api.attributes.AttributeContainer
import org.gradle.api.attributes.Usage
import org.gradle.api.internal.attributes.ImmutableAttributes
import org.gradle.api.internal.plugins.DefaultArtifactPublicationSet
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.Delete
import org.gradle.api.tasks.bundling.Compression
import org.gradle.api.tasks.bundling.Tar

public class Publish {
    private static String tarPathBase = 'build/tar'
    /**
     * For example, artifactId 'foo' gives 'build/tar/foo'; project.property throws if the property
     * is not defined.
     */
    private static String getTarPath(Project project) { String.format('%s/%s', tarPathBase, project.property('artifactId')) }

    public static Task publish(Project project, Configuration erlang) {
        Delete clearTarStaging = project.tasks.create('clearTarStaging', Delete)
        clearTarStaging.delete(project.file(tarPathBase))

        Copy stageTar = project.tasks.create('stageTar', Copy)
        stageTar.from(project.file('.'))
        stageTar.exclude(
            'deps',
            'build',
            'logs',
            'c_src',
            'src',
            'test',
            '.gradle',
            'build.gradle',
            'rebar',
            'gradle.properties'
        )
        // A closure is used so the target path, and with it artifactId, is resolved lazily rather
        // than when publish is called.
        stageTar.into {
            project.file(getTarPath(project))
        }
        stageTar.dependsOn(clearTarStaging)

        Tar erlangTar = project.tasks.create('erlangTar', Tar)
        erlangTar.compression = Compression.GZIP
        erlangTar.description = 'Assembles an archive containing the build output of an erlang project'
        // Archiving the whole staging root puts every entry under the artifactId folder inside the
        // tarball.
        erlangTar.from(project.file(tarPathBase))
        erlangTar.dependsOn(stageTar)

        ArchivePublishArtifact erlangTarArtifact = new ArchivePublishArtifact(erlangTar)
        erlang.getArtifacts().add(erlangTarArtifact)

        project.extensions.getByType(DefaultArtifactPublicationSet.class).addCandidate(erlangTarArtifact)
        project.components.add(new ErlangLibrary(erlangTarArtifact, erlang.allDependencies))

        // Callers get the staging task back, not erlangTar.
        return stageTar
    }

    public static class ErlangLibrary implements SoftwareComponentInternal {
        private final UsageContext erlangUsage = new ErlangUsage()
        /**
         * Always holds exactly the one artifact passed to the constructor.
         */
        private final Set<PublishArtifact> artifacts = new HashSet()
        private final DependencySet erlangDependencies

        public ErlangLibrary(PublishArtifact artifact, DependencySet erlangDependencies) {
            artifacts.add(artifact)
            this.erlangDependencies = erlangDependencies
        }

        public Set<UsageContext> getUsages() {
            Collections.singleton(erlangUsage)
        }

        public String getName() {
            'erlang'
        }

        private class ErlangUsage implements UsageContext {
            public Usage getUsage() {
                // ivy-publish names the published conf after this usage.
                return { 'erlang' } as Usage
            }
            public AttributeContainer getAttributes() {
                ImmutableAttributes.EMPTY
            }
            public Set<PublishArtifact> getArtifacts() {
                ErlangLibrary.this.artifacts
            }
            public Set<ModuleDependency> getDependencies() {
                // Only ModuleDependency entries are kept, so other dependency kinds are left out
                // of the published usage.
                erlangDependencies.withType(ModuleDependency.class)
            }
            public String getName() {
                'erlang'
            }
        }
    }
}
