// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.standin;

import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.diagnostic.ErrorReportSubmitter;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.util.IconLoader;
import com.intellij.serviceContainer.ComponentManagerImpl;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.swing.Icon;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One plugin's META-INF/plugin.xml, read as the IDE reads it: its actions and groups go to the ActionManager, its
 * notification groups to the NotificationGroupManager; the services, tool windows and error handlers it declares
 * are kept for the host.
 */
final class PluginXml implements PluginDescriptor {
    private final ClassLoader loader;
    private String id;
    private String name;
    private String version;
    final List<String[]> applicationServices = new ArrayList<>();
    final List<String[]> projectServices = new ArrayList<>();
    /** tool window id to factory class name */
    final Map<String, String> toolWindows = new LinkedHashMap<>();
    final List<ErrorReportSubmitter> errorHandlers = new ArrayList<>();
    /** action id to the ids of the groups it is added to (add-to-group) */
    private final Map<String, List<String>> addToGroups = new LinkedHashMap<>();

    private PluginXml(ClassLoader loader) {
        this.loader = loader;
    }

    static PluginXml read(URL url, ClassLoader loader) throws Exception {
        Element root;
        try (InputStream in = url.openStream()) {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        PluginXml plugin = new PluginXml(loader);
        for (Element element : children(root)) {
            switch (element.getTagName()) {
                case "id" -> plugin.id = element.getTextContent().trim();
                case "name" -> plugin.name = element.getTextContent().trim();
                case "version" -> plugin.version = element.getTextContent().trim();
                case "extensions" -> plugin.readExtensions(element);
                case "actions" -> plugin.readActions(element, null);
                // Other top-level tags are skipped, including depends with its config-file, which
                // IntelliJ loads as an extra descriptor when the dependency is present.
                default -> { }
            }
        }
        plugin.addToGroups.forEach((actionId, groupIds) -> groupIds.forEach(groupId -> {
            if (ActionManager.getInstance().getAction(groupId) instanceof DefaultActionGroup group) {
                group.add(ActionManager.getInstance().getAction(actionId));
            }
        }));
        return plugin;
    }

    private void readExtensions(Element extensions) throws ReflectiveOperationException {
        String namespace = extensions.getAttribute("defaultExtensionNs");
        for (Element extension : children(extensions)) {
            String tag = extension.getTagName();
            if (!namespace.equals("com.intellij")) {
                if (!tag.startsWith("com.intellij.")) {
                    continue;
                }
                tag = tag.substring("com.intellij.".length());
            }
            switch (tag) {
                case "applicationService" -> applicationServices.add(service(extension));
                case "projectService" -> projectServices.add(service(extension));
                // Only id and factoryClass are kept; IntelliJ also reads attributes such as anchor
                // and icon, which this stub ignores.
                case "toolWindow" -> toolWindows.put(extension.getAttribute("id"), extension.getAttribute("factoryClass"));
                case "notificationGroup" ->
                        NotificationGroupManager.getInstance().registerNotificationGroup(new NotificationGroup(extension.getAttribute("id")));
                case "errorHandler" -> {
                    ErrorReportSubmitter submitter = (ErrorReportSubmitter) newInstance(extension.getAttribute("implementation"));
                    submitter.setPluginDescriptor(this);
                    errorHandlers.add(submitter);
                }
                // Tags for extension points outside com.intellij, and any other tags here, are
                // dropped; IntelliJ registers them all.
                default -> { }
            }
        }
    }

    /** {interface, implementation}: the interface is the implementation when none is named */
    private static String[] service(Element extension) {
        // Only serviceImplementation and serviceInterface are read; IntelliJ also honours
        // attributes such as testServiceImplementation and headlessImplementation, which this stub
        // ignores.
        String implementation = extension.getAttribute("serviceImplementation");
        String serviceInterface = extension.getAttribute("serviceInterface");
        return new String[]{serviceInterface.isEmpty() ? implementation : serviceInterface, implementation};
    }

    static void register(ComponentManagerImpl container, List<String[]> services) {
        for (String[] service : services) {
            container.registerService(service[0], service[1]);
        }
    }

    private void readActions(Element parent, DefaultActionGroup group) throws ReflectiveOperationException {
        for (Element element : children(parent)) {
            switch (element.getTagName()) {
                case "action", "group" -> {
                    boolean isGroup = element.getTagName().equals("group");
                    String className = element.getAttribute("class");
                    AnAction action = isGroup && className.isEmpty() ? new DefaultActionGroup() : (AnAction) newInstance(className);
                    Presentation presentation = action.getTemplatePresentation();
                    if (element.hasAttribute("text")) {
                        presentation.setText(element.getAttribute("text"));
                    }
                    if (element.hasAttribute("description")) {
                        presentation.setDescription(element.getAttribute("description"));
                    }
                    if (element.hasAttribute("icon")) {
                        presentation.setIcon(icon(element.getAttribute("icon"), action.getClass()));
                    }
                    String actionId = element.hasAttribute("id") ? element.getAttribute("id") : className;
                    ActionManager.getInstance().registerAction(actionId, action);
                    if (group != null) {
                        group.add(action);
                    }
                    for (Element add : children(element)) {
                        if (add.getTagName().equals("add-to-group")) {
                            // Only group-id is read. The anchor and relative-to-action attributes
                            // that IntelliJ uses to place the action are ignored, so the action is
                            // added at the end of the group.
                            addToGroups.computeIfAbsent(actionId, k -> new ArrayList<>()).add(add.getAttribute("group-id"));
                        }
                    }
                    if (isGroup && action instanceof DefaultActionGroup actionGroup) {
                        readActions(element, actionGroup);
                    }
                }
                case "separator" -> {
                    if (group != null) {
                        group.add(new Separator());
                    }
                }
                case "reference" -> {
                    AnAction referenced = ActionManager.getInstance().getAction(
                            element.hasAttribute("ref") ? element.getAttribute("ref") : element.getAttribute("id"));
                    if (group != null && referenced != null) {
                        group.add(referenced);
                    }
                }
                default -> { }
            }
        }
    }

    /** A resource path ("/icons/run.svg") or a static field ("AllIcons.General.Add", "com.x.Icons.RUN"); null if not found. */
    private Icon icon(String reference, Class<?> actionClass) {
        if (reference.startsWith("/")) {
            return IconLoader.getIcon(reference, actionClass);
        }
        String qualified = reference.startsWith("AllIcons.") ? "com.intellij.icons." + reference : reference;
        String className = qualified.substring(0, Math.max(0, qualified.lastIndexOf('.')));
        String field = qualified.substring(qualified.lastIndexOf('.') + 1);
        while (className.contains(".")) {
            try {
                return (Icon) Class.forName(className, true, loader).getField(field).get(null);
            } catch (ReflectiveOperationException e) {
                int dot = className.lastIndexOf('.');
                className = className.substring(0, dot) + "$" + className.substring(dot + 1);
            }
        }
        return null;
    }

    Object newInstance(String className) throws ReflectiveOperationException {
        var constructor = Class.forName(className, true, loader).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element) {
                elements.add(element);
            }
        }
        return elements;
    }

    @Override
    public String getPluginId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }
}
