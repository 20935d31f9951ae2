package com.altenex.flowix.server.datagen;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.datafaker.Faker;
import net.datafaker.providers.base.AbstractProvider;

/**
 * Prints the no-argument String methods of the DataFaker providers as JSON.
 */
public final class DataFakerSchemaExtractor {

    /**
     * These names are skipped both as providers on Faker and as methods on each provider.
     */
    private static final List<String> EXCLUDES = List.of("toString", "size", "domain", "text");

    private DataFakerSchemaExtractor() {}


    /**
     * Only public no-argument Faker methods returning an AbstractProvider subtype are called. A
     * provider whose call throws or returns null is left out. Key order follows getMethods, whose
     * order Java does not specify.
     */
    public static void main(String[] args) throws IOException {
        Faker faker = new Faker();
        // Map of provider name -> list of its method names
        Map<String, Object> apiTree = new LinkedHashMap<>();

        for (Method method : Faker.class.getMethods()) {
            if (method.getParameterCount() > 0 || EXCLUDES.contains(method.getName())) {
                continue;
            }

            Class<?> returnType = method.getReturnType();
            if (AbstractProvider.class.isAssignableFrom(returnType)) {
                try {
                    Object provider = method.invoke(faker);
                    if (provider != null) {
                        apiTree.put(method.getName(), extractProviderApi(provider));
                    }
                } catch (Exception e) {
                    // Skip
                }

            }
        }

        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(apiTree);
        System.out.println(json);
    }

    /**
     * Inspects a provider and returns the names of its no-argument methods returning String.
     */
    private static Object extractProviderApi(Object provider) {
        // getMethods includes inherited public methods. Only methods whose return type is exactly
        // String are kept, so CharSequence or Object returns are left out.
        List<String> result = new ArrayList<>();
        Class<?> clazz = provider.getClass();
        for (Method m : clazz.getMethods()) {
            // We only care about the "no-arg" methods used to generate data
            // (e.g., name(), email(), firstName())
            if (m.getParameterCount() > 0 || EXCLUDES.contains(m.getName())) {
                continue;
            }

            Class<?> rt = m.getReturnType();
            try {
                if (rt == String.class) {
                    result.add(m.getName());
                }
            } catch (Exception e) {
                // Skip
            }
        }
        return result;
    }
}
