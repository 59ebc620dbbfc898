/*
 * Gives Gson a reflective adapter for JsonExtraBase subclasses that round-trips JSON properties
 * the class does not declare. create builds, per type, a map from JSON names to bound fields plus
 * a generic Object adapter; reading creates the object with its no-argument constructor, fills
 * matching fields, and hands unknown names the instance accepts to putJsonExtra; writing emits the
 * bound fields and then every stored extra. Field discovery walks from the concrete class up to,
 * but not including, JsonExtraBase, resolving generic field types against the concrete type.
 * getCustomGsonBuilder returns a builder with this factory registered.
 */
package net.alromex.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.internal.Excluder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.Primitives;
import com.google.gson.internal.reflect.ReflectionHelper;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * TypeAdapters for JsonExtraBase descendants.
 */
public final class JsonExtraTypeAdapterFactory implements TypeAdapterFactory {

	public static final class Adapter<T> extends TypeAdapter<T> {
		private final Map<String, BoundField> boundFields;
		private final TypeAdapter<Object> delegate;
		private final Constructor<? super T> constructor;

		Adapter(Constructor<? super T> c, Map<String, BoundField> boundFields,
				TypeAdapter<Object> delegate) {
			this.boundFields = boundFields;
			this.delegate = delegate;
			constructor = c;
		}

		@Override
		public T read(JsonReader reader) throws IOException {
			if (reader.peek() == JsonToken.NULL) {
				reader.nextNull();
				return null;
			}

			T instance = null;
			JsonExtraBase inst = null;
			try {
				// A null argument array means no arguments; any reflection failure is rethrown
				// unchecked.
				inst = (JsonExtraBase) constructor.newInstance((Object[])null);
			} catch (InstantiationException | IllegalAccessException
					| IllegalArgumentException | InvocationTargetException e) {
				throw new RuntimeException(e);
			}
			instance = (T) inst;

			try {
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					BoundField field = boundFields.get(name);
					// A name with no bound field becomes an extra when the instance accepts it,
					// read with the Object adapter into maps, lists, strings, numbers or booleans;
					// otherwise it is skipped, as are fields not meant for reading.
					if (field == null && inst.acceptJsonExtra(name)) {
						Object val = delegate.read(reader);
						inst.putJsonExtra(name, val);
					} else if (field == null || !field.deserialized) {
						reader.skipValue();
					} else {
						field.readField(reader, instance);
					}
				}
			} catch (IllegalStateException e) {
				// A JsonReader state error, such as a token of the wrong kind, is reported as
				// JsonSyntaxException.
				throw new JsonSyntaxException(e);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
			reader.endObject();
			return instance;
		}

		@Override
		public void write(JsonWriter writer, T value) throws IOException {
			if (value == null) {
				writer.nullValue();
				return;
			}

			writer.beginObject();
			try {
				// Fields come first in map order, subclass fields before superclass ones, then the
				// extras; alternate names never write because they are bound with serialize false.
				for (BoundField boundField : boundFields.values()) {
					if (boundField.shouldWrite(value)) {
						writer.name(boundField.name);
						boundField.writeField(writer, value);
					}
				}
				JsonExtraBase jeb = (JsonExtraBase) value;
				Map<String,Object> extra = jeb.getJsonExtra();
				for (Map.Entry<String,Object> entry: extra.entrySet()) {
					writer.name(entry.getKey());
					delegate.write(writer, entry.getValue());
				}
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
			writer.endObject();
		}
	}

	/**
	 * Binds one JSON property name to a Java field.
	 */
	static abstract class BoundField {
		final String name;
		/**
		 * False for alternate names, so only the primary name is written.
		 */
		final boolean serialized;
		final boolean deserialized;

		protected BoundField(String name, boolean serialized,
				boolean deserialized) {
			this.name = name;
			this.serialized = serialized;
			this.deserialized = deserialized;
		}

		abstract void readField(JsonReader reader, Object value) 
					throws IOException, IllegalAccessException;

		abstract void writeField(JsonWriter writer, Object value)
					throws IOException, IllegalAccessException;

		abstract boolean shouldWrite(Object value) throws IllegalAccessException;
	}

	/**
	 * Both the field's declared type and the field itself must pass the excluder.
	 */
	static boolean isFieldIncluded(Field field, boolean serialize,
			Excluder excluder) {
		return !excluder.excludeClass(field.getType(), serialize)
				&& !excluder.excludeField(field, serialize);
	}

	private final Excluder excluder;

	public JsonExtraTypeAdapterFactory(Excluder excluder) {
		this.excluder = excluder;
	}

	private BoundField createBoundField(final Gson gson, final Field field,
			final String name, final TypeToken<?> fieldType,
			boolean serialize, boolean deserialize) {

		final boolean isPrimitive = Primitives.isPrimitive(fieldType
				.getRawType());

		final TypeAdapter<?> typeAdapter = gson.getAdapter(fieldType);

		return new BoundField(name, serialize, deserialize) {
			@Override
			@SuppressWarnings("unchecked")
			// we don't define a type parameter for the delegate adapter
			void writeField(JsonWriter writer, Object value)
					throws IOException, IllegalAccessException {
				Object fieldValue = field.get(value);

				TypeAdapter<Object> t = (TypeAdapter<Object>) typeAdapter;
				Type fieldTypeNew = fieldType.getType();
				// When the declared type is a plain class, a type variable or Object, the adapter
				// is chosen by the value's class: a Number field holding an Integer writes with
				// the Integer adapter. A runtime choice that is this factory's Adapter is dropped
				// in favour of a declared adapter that is not.
				Type runtimeType = resolveType(fieldTypeNew, fieldValue);
				if (runtimeType != fieldTypeNew) {
					t = (TypeAdapter<Object>) gson
							.getAdapter(TypeToken.get(runtimeType));
					if (t instanceof Adapter && !(typeAdapter instanceof Adapter)) {
						t = (TypeAdapter<Object>) typeAdapter;
					}
				}
				t.write(writer, fieldValue);
			}

			@Override
			void readField(JsonReader reader, Object value)
					throws IOException, IllegalAccessException {
				Object fieldValue = typeAdapter.read(reader);
				// A JSON null is not assigned to a primitive field, which keeps its current value
				// instead of failing in Field.set.
				if (fieldValue != null || !isPrimitive) {
					field.set(value, fieldValue);
				}
			}

			@Override
			public boolean shouldWrite(Object value)
					throws IllegalAccessException {
				if (!serialized) {
					return false;
				}
				// Skips a field that holds the owning object itself, which would otherwise recurse
				// without end; null values are still written.
				return field.get(value) != value;
			}
		};
	}

	public static GsonBuilder getCustomGsonBuilder() {
		GsonBuilder builder = new GsonBuilder();
		// HTML characters are written unescaped, and NaN and infinite floats are allowed rather
		// than rejected.
		return builder.disableHtmlEscaping().serializeSpecialFloatingPointValues().registerTypeAdapterFactory(new JsonExtraTypeAdapterFactory(Excluder.DEFAULT));
	}          

	@Override
	public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
		Class<? super T> raw = type.getRawType();

		// Returning null lets Gson try its other factories for types outside JsonExtraBase.
		if (!JsonExtraBase.class.isAssignableFrom(raw)) {
			return null;
		}

		Constructor<? super T> constructor = null;
		try {
			// A missing no-argument constructor fails here, when the adapter is created, not on
			// first read.
			constructor = type.getRawType().getDeclaredConstructor();
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}

		if (!constructor.isAccessible()) {
			ReflectionHelper.makeAccessible(constructor);
		}
		TypeAdapter<Object> delegate = gson.getAdapter(TypeToken.get(Object.class));
		return new Adapter<T>(constructor, getBoundFields(gson, type, raw), delegate);
	}

	private Type resolveType(Type fieldType, Object value) {
		Type runtimeType = value == null ? fieldType :
			((fieldType == Object.class || fieldType instanceof TypeVariable
				|| fieldType instanceof Class) ? value.getClass() : fieldType);
		return runtimeType;
	}

	private Map<String, BoundField> getBoundFields(Gson context, TypeToken<?> type,
			Class<?> raw) {
		Map<String, BoundField> result = new LinkedHashMap<String, BoundField>();
		if (raw.isInterface()) {
			return result;
		}

		Type declaredType = type.getType();
		// Stops at JsonExtraBase, so its own fields are never bound; for JsonExtraBase itself the
		// map stays empty.
		while (raw != JsonExtraBase.class) {
			Field[] fields = raw.getDeclaredFields();
			for (Field field : fields) {
				// With Excluder.DEFAULT, as getCustomGsonBuilder passes, static and transient
				// fields fail both checks and are skipped.
				boolean serialize = excludeField(field, true);
				boolean deserialize = excludeField(field, false);
				if (!serialize && !deserialize) {
					continue;
				}
				ReflectionHelper.makeAccessible(field);
				// Resolves generic field types against the concrete type: a superclass field of
				// type T, in a class that extends it with String, is bound as String.
				Type fieldType = $Gson$Types.resolve(type.getType(), raw,
						field.getGenericType());
				List<String> fieldNames = getFieldNames(context, field);
				BoundField previous = null;
				// Only the first name writes; every name maps to the same field for reading.
				for (int i = 0, size = fieldNames.size(); i < size; ++i) {
					String name = fieldNames.get(i);
					if (i != 0) {
						serialize = false; 
					}
					BoundField boundField = createBoundField(context, field,
							name, TypeToken.get(fieldType), serialize, deserialize);
					BoundField replaced = result.put(name, boundField);
					if (previous == null) {
						previous = replaced;
					}
				}
				// Any name that replaced an earlier binding, such as a superclass field sharing a
				// name with a subclass field, makes the type rejected with
				// IllegalArgumentException.
				if (previous != null) {
					throw new IllegalArgumentException(declaredType
							+ " declares multiple JSON fields named "
							+ previous.name);
				}
			}
			type = TypeToken.get($Gson$Types.resolve(type.getType(),
					raw, raw.getGenericSuperclass()));
			raw = type.getRawType();
		}
		return result;
	}

	private List<String> getFieldNames(Gson context, Field f) {
		SerializedName annotation = f.getAnnotation(SerializedName.class);
		if (annotation == null) {
			String name = context.fieldNamingStrategy().translateName(f);
			return Collections.singletonList(name);
		}

		String serializedName = annotation.value();
		String[] alternates = annotation.alternate();
		if (alternates.length == 0) {
			return Collections.singletonList(serializedName);
		}

		List<String> fieldNames = new ArrayList<String>(alternates.length + 1);
		fieldNames.add(serializedName);
		for (String alternate : alternates) {
			fieldNames.add(alternate);
		}
		return fieldNames;
	}

	/*
	 * Returns true when the field is included for the given direction.
	 */
	public boolean excludeField(Field f, boolean serialize) {
		return isFieldIncluded(f, serialize, excluder);
	}
}
