/*
 * Example host run: does the part of Gradle and the Android plugin and no more. It builds a Gradle
 * project in the directory given, applies the Android stand-in and this plugin by its id, applies
 * that directory's build.gradle and runs the upload tasks it registered. project.evaluate() is not
 * called: with the redistributed Gradle API jar it cannot locate Gradle's module manifests.
 * Usage: ExampleBuild <project directory>
 */
import com.android.build.gradle.AppPlugin
import com.huawei.agconnect.agcp.UploadTask
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

import java.nio.file.Files

class ExampleBuild {
    static void main(String[] args) {
        try {
            run(new File(args[0]).canonicalFile)
        } catch (Throwable e) {
            e.printStackTrace()
            System.exit(1)
        }
        // Gradle leaves worker threads running; the example ends when its tasks have run.
        System.exit(0)
    }

    private static void run(File dir) {
        Project project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name)
                .withGradleUserHomeDir(Files.createTempDirectory('gradle-home').toFile()).build()
        project.pluginManager.apply(AppPlugin)
        project.pluginManager.apply('com.huawei.agconnect.agcp')
        project.apply(from: new File(dir, 'build.gradle'))
        project.tasks.withType(UploadTask).each { UploadTask task ->
            println "> Task :${task.name}"
            task.actions.each { it.execute(task) }
        }
    }
}
