// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.standin;

import com.intellij.ide.DataManager;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;
import com.intellij.openapi.diagnostic.ErrorReportSubmitter;
import com.intellij.openapi.diagnostic.IdeaLoggingEvent;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.impl.ToolWindowImpl;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The IDE's part, for a project folder: reads every META-INF/plugin.xml on the classpath (registering actions,
 * groups, notification groups, error handlers and services, and creating the application services), opens a
 * window with the plugins' tool windows for the project (each made by its factory, as the IDE does), shows
 * notifications in a status line, watches the project folder for VFS_CHANGES, shows uncaught exceptions in the
 * status line (a click offers the error handlers' report action, as the IDE's error icon does), and disposes the project's and the application's services when the window closes.
 * Persistent application state is kept under {@code -Didea.config.path} (default ~/.intellij-stand-in)/options.
 */
public final class HostRunner {
    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1 || !Files.isDirectory(Path.of(args[0]))) {
            System.err.println("usage: HostRunner <project folder>");
            System.exit(2);
        }
        Path folder = Path.of(args[0]).toAbsolutePath().normalize();
        Path configPath = Path.of(System.getProperty("idea.config.path",
                Path.of(System.getProperty("user.home"), ".intellij-stand-in").toString()));
        ApplicationImpl application = startApplication(configPath.resolve("options"));
        ProjectImpl project = openProject(folder);
        SwingUtilities.invokeAndWait(() -> open(application, project, PLUGINS));
    }

    private static final List<PluginXml> PLUGINS = new ArrayList<>();

    /**
     * The IDE's start-up without a window (also used by the plugin's tests): sets the application, reads every
     * META-INF/plugin.xml on the classpath and creates the application services.
     * @param optionsDir where persistent states are kept; null keeps them in memory only
     */
    public static ApplicationImpl startApplication(Path optionsDir) throws Exception {
        ApplicationImpl application = new ApplicationImpl(optionsDir);
        ApplicationManager.setApplication(application);

        ClassLoader loader = HostRunner.class.getClassLoader();
        PLUGINS.clear();
        for (URL url : Collections.list(loader.getResources("META-INF/plugin.xml"))) {
            PluginXml plugin = PluginXml.read(url, loader);
            System.out.println("Plugin " + plugin.getPluginId() + " " + plugin.getVersion() + " from " + url);
            PluginXml.register(application, plugin.applicationServices);
            PLUGINS.add(plugin);
        }
        for (PluginXml plugin : PLUGINS) {
            for (String[] service : plugin.applicationServices) {
                application.getService(Class.forName(service[0], true, loader));
            }
        }
        return application;
    }

    /** A project on a folder, with the project services of the plugins read by {@link #startApplication}. */
    public static ProjectImpl openProject(Path folder) {
        ProjectImpl project = new ProjectImpl(folder);
        PLUGINS.forEach(plugin -> PluginXml.register(project, plugin.projectServices));
        return project;
    }

    private static void open(ApplicationImpl application, ProjectImpl project, List<PluginXml> plugins) {
        JFrame frame = new JFrame(project.getName() + " - " + ApplicationInfo.getInstance().getVersionName());
        DataManager.registerDataProvider(frame.getRootPane(),
                dataId -> CommonDataKeys.PROJECT.getName().equals(dataId) ? project : null);
        JLabel statusLine = new JLabel(" ");
        statusLine.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        project.getMessageBus().connect(project).subscribe(Notifications.TOPIC, notification -> SwingUtilities.invokeLater(() -> {
            statusLine.setForeground(notification.getType() == NotificationType.ERROR ? Color.RED.darker() : null);
            statusLine.setText(notification.getTitle() + ": " + notification.getContent());
        }));
        List<ErrorReportSubmitter> submitters = plugins.stream().flatMap(p -> p.errorHandlers.stream()).toList();
        Throwable[] lastError = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            error.printStackTrace();
            SwingUtilities.invokeLater(() -> {
                lastError[0] = error;
                statusLine.setForeground(Color.RED.darker());
                statusLine.setText("Internal error: " + error + " (click to report)");
            });
        });
        statusLine.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Throwable error = lastError[0];
                lastError[0] = null;
                if (error != null) {
                    offerReport(frame, statusLine, submitters, error);
                }
            }
        });

        JTabbedPane toolWindowTabs = new JTabbedPane();
        for (PluginXml plugin : plugins) {
            for (var toolWindow : plugin.toolWindows.entrySet()) {
                try {
                    ToolWindowFactory factory = (ToolWindowFactory) plugin.newInstance(toolWindow.getValue());
                    if (factory.shouldBeAvailable(project)) {
                        ToolWindowImpl window = new ToolWindowImpl(toolWindow.getKey());
                        ToolWindowManager.getInstance(project).registerToolWindow(window);
                        factory.createToolWindowContent(project, window);
                        toolWindowTabs.addTab(toolWindow.getKey(), window.getComponent());
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create tool window " + toolWindow.getKey(), e);
                }
            }
        }
        JComponent center = toolWindowTabs.getTabCount() == 1 ? (JComponent) toolWindowTabs.getComponentAt(0) : toolWindowTabs;
        frame.add(center, BorderLayout.CENTER);
        frame.add(statusLine, BorderLayout.SOUTH);

        FolderWatcher watcher;
        try {
            watcher = new FolderWatcher(Path.of(project.getBasePath()));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                try {
                    watcher.close();
                    Disposer.dispose(project);
                    Disposer.dispose(application);
                } catch (java.io.IOException ex) {
                    throw new java.io.UncheckedIOException(ex);
                } finally {
                    System.exit(0);
                }
            }
        });
        frame.setSize(480, 720);
        frame.setLocationByPlatform(true);
        frame.setVisible(true);
    }

    /** As the IDE's error dialog: offers each error handler's report action for the exception. */
    private static void offerReport(JFrame frame, JLabel statusLine, List<ErrorReportSubmitter> submitters, Throwable error) {
        for (ErrorReportSubmitter submitter : submitters) {
            String report = submitter.getReportActionText();
            int choice = JOptionPane.showOptionDialog(frame, error.toString(), "Internal Error",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, new Object[]{report, "Ignore"}, "Ignore");
            if (choice == 0) {
                // the IDE's error dialog has a comment box: the user's message goes with the report
                String comment = JOptionPane.showInputDialog(frame, "Comment (optional):", report, JOptionPane.PLAIN_MESSAGE);
                boolean sent = submitter.submit(new IdeaLoggingEvent[]{new IdeaLoggingEvent(String.valueOf(error.getMessage()), error)},
                        comment, frame.getRootPane(), info -> statusLine.setText("Error report: " + info.getStatus()));
                if (!sent) {
                    statusLine.setText("Error report: not sent");
                }
            }
        }
    }
}
