/*
 * Gson factory that deserializes a polymorphic base type. It reads each JSON object whole,
 * extracts a discriminator string from it and delegates to the adapter registered for that value.
 * Subtypes are registered with the fluent add methods, and their adapters are fetched from Gson on
 * each read. Writing is not supported.
 */
package net.dalsalix.mc.rest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.zallevo.mobile.utils.Func1;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GsonDiscriminatorTypeAdapterFactory implements TypeAdapterFactory {

    private final Class<?> baseType;
    private final Func1<JsonObject, String, RuntimeException> discriminatorGetter;
    /**
     * Holds suppliers rather than adapters because the Gson instance is only known when create is
     * called. Adding the same value again replaces the earlier mapping.
     */
    private final Map<String, Func1<Gson, TypeAdapter<?>, RuntimeException>> subtypeAdaptersByDiscriminatorValue = new HashMap<>();

    public GsonDiscriminatorTypeAdapterFactory(Class<?> baseType, Func1<JsonObject, String, RuntimeException> discriminatorGetter) {
        this.baseType = baseType;
        this.discriminatorGetter = discriminatorGetter;
    }

    public GsonDiscriminatorTypeAdapterFactory(Class<?> baseType, String discriminatorType) {
        this(baseType, jsonObject -> {
            // The discriminator is the named property's value read as a string.
            return jsonObject.get(discriminatorType).getAsString();
        });
    }

    public GsonDiscriminatorTypeAdapterFactory add(String discriminatorValue, TypeToken<?> typeToken) {
        subtypeAdaptersByDiscriminatorValue.put(discriminatorValue, gson -> gson.getAdapter(typeToken));
        return this;
    }

    public GsonDiscriminatorTypeAdapterFactory add(String discriminatorValue, Class<?> type) {
        subtypeAdaptersByDiscriminatorValue.put(discriminatorValue, gson -> gson.getAdapter(type));
        return this;
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        // Matches the exact type only, so subtypes and other types get null, which tells Gson to
        // try other factories.
        if (!typeToken.getType().equals(baseType)) {
            return null;
        }

        return new TypeAdapter<T>() {
            @Override
            public T read(JsonReader jsonReader) throws IOException {
                // The whole object is buffered as a tree so the discriminator can be read before
                // the subtype adapter consumes it. A non-object value fails in getAsJsonObject.
                JsonObject jsonObject =
                        gson.getAdapter(JsonElement.class).read(jsonReader).getAsJsonObject();
                String discriminator = discriminatorGetter.invoke(jsonObject);
                // A null discriminator, an unregistered value or a supplier returning no adapter
                // all yield null rather than an error.
                if (discriminator == null) {
                    return null;
                }
                Func1<Gson, TypeAdapter<?>, RuntimeException> adapter =
                        subtypeAdaptersByDiscriminatorValue.get(discriminator);
                if (adapter == null) {
                    return null;
                }
                TypeAdapter<?> subTypeAdapter = adapter.invoke(gson);
                if (subTypeAdapter == null) {
                    return null;
                }
                // fromJsonTree reuses the buffered object, so the subtype adapter also sees the
                // discriminator field.
                return (T) subTypeAdapter.fromJsonTree(jsonObject);
            }

            @Override
            public void write(JsonWriter jsonWriter, T t) {
                throw new UnsupportedOperationException();
            }
        };
    }
}
