// A stand-in for the IntelliJ Platform API (not the real platform): plain Swing / java.nio behaviour.
package com.intellij.serviceContainer;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.impl.MessageBusImpl;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A service container: one instance per service class, made on first use by the constructor the class has
 * ((), (Project), (CoroutineScope) or (Project, CoroutineScope)); Disposable services are disposed with the
 * container, latest first.
 */
public abstract class ComponentManagerImpl extends UserDataHolderBase implements ComponentManager {
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, String> implementations = new HashMap<>();
    private final List<Object> created = new ArrayList<>();
    private final MessageBusImpl messageBus;
    private final CoroutineScope coroutineScope =
            CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));

    protected ComponentManagerImpl(ComponentManagerImpl parent) {
        messageBus = new MessageBusImpl(parent == null ? null : parent.messageBus);
    }

    /** A service declared in plugin.xml with an interface and an implementation class. */
    public void registerService(String serviceInterface, String serviceImplementation) {
        implementations.put(serviceInterface, serviceImplementation);
    }

    @Override
    public MessageBus getMessageBus() {
        return messageBus;
    }

    @Override
    public synchronized <T> T getService(Class<T> serviceClass) {
        Object service = services.get(serviceClass);
        if (service == null) {
            // This stub builds any unregistered class from its own constructors. IntelliJ creates
            // an unregistered class on demand only if it is a light service (annotated @Service),
            // and otherwise getService returns null.
            service = create(serviceClass);
            services.put(serviceClass, service);
            created.add(service);
            serviceCreated(service);
        }
        return serviceClass.cast(service);
    }

    protected void serviceCreated(Object service) {
    }

    private Object create(Class<?> serviceClass) {
        try {
            String implName = implementations.get(serviceClass.getName());
            Class<?> impl = implName == null ? serviceClass : Class.forName(implName, true, serviceClass.getClassLoader());
            for (Constructor<?> constructor : impl.getDeclaredConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                Object[] args = new Object[types.length];
                boolean fits = true;
                for (int i = 0; i < types.length && fits; i++) {
                    if (types[i] == Project.class && this instanceof Project) {
                        args[i] = this;
                    } else if (types[i] == CoroutineScope.class) {
                        args[i] = coroutineScope;
                    } else {
                        fits = false;
                    }
                }
                if (fits) {
                    constructor.setAccessible(true);
                    return constructor.newInstance(args);
                }
            }
            throw new IllegalStateException("No usable constructor in service " + impl.getName());
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
        }
    }

    /** Disposes the Disposable services (latest first), the children registered with Disposer, then the scope. */
    @Override
    public void dispose() {
        List<Object> services;
        synchronized (this) {
            services = new ArrayList<>(created);
        }
        for (int i = services.size() - 1; i >= 0; i--) {
            if (services.get(i) instanceof Disposable disposable) {
                Disposer.dispose(disposable);
            }
        }
        CoroutineScopeKt.cancel(coroutineScope, null);
    }

    protected List<Object> createdServices() {
        synchronized (this) {
            return new ArrayList<>(created);
        }
    }
}
