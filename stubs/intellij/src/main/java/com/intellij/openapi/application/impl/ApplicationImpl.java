// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.openapi.application.impl;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.BaseState;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.util.Computable;
import com.intellij.serviceContainer.ComponentManagerImpl;

import javax.swing.SwingUtilities;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The application container. Services with {@code @State} whose state is a {@link BaseState} are loaded from
 * {@code <optionsDir>/<name>.properties} when created and written back when the application is disposed.
 */
public class ApplicationImpl extends ComponentManagerImpl implements Application {
    private final Path optionsDir;

    /** @param optionsDir where persistent states are kept; null keeps them in memory only */
    public ApplicationImpl(Path optionsDir) {
        super(null);
        this.optionsDir = optionsDir;
    }

    @Override
    public void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    @Override
    public void invokeLater(Runnable runnable, ModalityState state) {
        // This stub ignores the modality state; IntelliJ waits to run the runnable until that
        // modality state allows it.
        SwingUtilities.invokeLater(runnable);
    }

    @Override
    public void runWriteAction(Runnable action) {
        action.run();
    }

    @Override
    public <T> T runWriteAction(Computable<T> computation) {
        return computation.compute();
    }

    @Override
    protected void serviceCreated(Object service) {
        Path file = stateFile(service);
        if (file != null && Files.exists(file)
                && ((PersistentStateComponent<?>) service).getState() instanceof BaseState state) {
            Properties properties = new Properties();
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            properties.stringPropertyNames().forEach(name -> state.setStoredValue(name, properties.getProperty(name)));
            loadState((PersistentStateComponent<?>) service, state);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void loadState(PersistentStateComponent<T> component, Object state) {
        component.loadState((T) state);
    }

    @Override
    public void dispose() {
        super.dispose();
        for (Object service : createdServices()) {
            Path file = stateFile(service);
            if (file != null && ((PersistentStateComponent<?>) service).getState() instanceof BaseState state) {
                Properties properties = new Properties();
                state.getStoredValues().forEach((name, value) -> {
                    if (value != null) {
                        properties.setProperty(name, value.toString());
                    }
                });
                try {
                    Files.createDirectories(optionsDir);
                    try (Writer writer = Files.newBufferedWriter(file)) {
                        properties.store(writer, service.getClass().getName());
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    private Path stateFile(Object service) {
        State state = service.getClass().getAnnotation(State.class);
        if (optionsDir == null || state == null || !(service instanceof PersistentStateComponent<?>)) {
            return null;
        }
        // The file name comes only from the @State name, and the state is saved as a properties
        // file; IntelliJ takes the file from the @Storage value and writes XML.
        return optionsDir.resolve(state.name() + ".properties");
    }
}
