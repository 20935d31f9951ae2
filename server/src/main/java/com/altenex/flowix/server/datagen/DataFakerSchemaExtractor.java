/*
 * Builds a map from each Datafaker provider accessor on Faker to the sorted names of that
 * provider's zero-argument methods that return String, and main prints the map as pretty JSON.
 * extract walks Faker's public methods and keeps those with no parameters whose return type is an
 * AbstractProvider subtype. It invokes each one on the given Faker and passes every non-null
 * provider to extractProviderApi. Providers with no matching methods, or whose accessor throws,
 * are left out. The map's key order follows the order getMethods returns, which reflection does
 * not fix.
 */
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
 * Extracts the hierarchical schema of net.datafaker.
 */
public final class DataFakerSchemaExtractor {

    /**
     * Faker accessors that are skipped even when they pass the provider test below.
     */
    private static final List<String> ROOT_EXCLUDES = List.of("size", "domain", "text");
    private static final List<String> PROVIDER_METHOD_EXCLUDES = List.of("toString");

    private DataFakerSchemaExtractor() {
    }

    public static void main(String[] args) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        String json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(extract(new Faker()));
        System.out.println(json);
    }

    static Map<String, List<String>> extract(Faker faker) {
        Map<String, List<String>> apiTree = new LinkedHashMap<>();
        for (Method method : Faker.class.getMethods()) {
            // 1. Zero-parameter methods on the Faker returning an AbstractProvider-derived object
            if (method.getParameterCount() > 0 || ROOT_EXCLUDES.contains(method.getName())) {
                continue;
            }
            Class<?> returnType = method.getReturnType();
            // Accessors that return anything other than an AbstractProvider subtype, such as plain
            // values, are not providers and are skipped.
            if (!AbstractProvider.class.isAssignableFrom(returnType)) {
                continue;
            }

            // 2. Retrieve the provider instance and extract its zero-parameter methods returning String
            try {
                Object provider = method.invoke(faker);
                if (provider != null) {
                    List<String> generators = extractProviderApi(provider);
                    if (!generators.isEmpty()) {
                        // Keyed by the accessor name, so each JSON key is the name to call on
                        // Faker to reach that provider.
                        apiTree.put(method.getName(), generators);
                    }
                }
            } catch (Exception e) {
                // Skip providers that fail to be invoked
            }
        }
        return apiTree;
    }

    private static List<String> extractProviderApi(Object provider) {
        List<String> result = new ArrayList<>();
        for (Method m : provider.getClass().getMethods()) {
            // getMethods includes inherited public methods, so toString would pass the String
            // return check below unless it were excluded by name.
            if (m.getParameterCount() <= 0 && !PROVIDER_METHOD_EXCLUDES.contains(m.getName())) {
                if (m.getReturnType() == String.class) {
                    result.add(m.getName());
                }
            }
        }
        // Sorting gives each list a stable order, since getMethods order is unspecified.
        result.sort(String::compareTo);
        return result;
    }
}
