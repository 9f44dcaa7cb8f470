// Stand-in for DataFixerUpper's Codec: a small working replacement that encodes to and decodes from JSON and NBT.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<Boolean> BOOL = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean value) { return DataResult.success(ops.createBoolean(value)); }
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }
        @Override public String toString() { return "Bool"; }
    };

    Codec<Integer> INT = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer value) { return DataResult.success(ops.createInt(value)); }
        public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }
        @Override public String toString() { return "Int"; }
    };

    Codec<Long> LONG = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Long value) { return DataResult.success(ops.createLong(value)); }
        public <T> DataResult<Long> parse(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::longValue); }
        @Override public String toString() { return "Long"; }
    };

    Codec<String> STRING = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String value) { return DataResult.success(ops.createString(value)); }
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
        @Override public String toString() { return "String"; }
    };

    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
        return INT.flatXmap(check, check);
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> value) {
                Map<String, T> entries = new LinkedHashMap<>();
                List<String> errors = new ArrayList<>();
                value.forEach((k, v) -> {
                    // A key must encode to a string value here, since createMap is keyed by
                    // String; DataFixerUpper's createMap takes keys in the format's own type.
                    var key = keyCodec.encodeStart(ops, k).flatMap(ops::getStringValue);
                    var encoded = valueCodec.encodeStart(ops, v);
                    key.error().ifPresent(e -> errors.add(e.message()));
                    encoded.error().ifPresent(e -> errors.add(e.message()));
                    if (key.isSuccess() && encoded.isSuccess()) entries.put(key.getOrThrow(), encoded.getOrThrow());
                });
                return errors.isEmpty() ? DataResult.success(ops.createMap(entries)) : DataResult.error(() -> String.join("; ", errors));
            }

            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    Map<K, V> entries = new LinkedHashMap<>();
                    List<String> errors = new ArrayList<>();
                    map.forEach((k, v) -> {
                        var key = keyCodec.parse(ops, ops.createString(k));
                        var decoded = valueCodec.parse(ops, v);
                        key.error().ifPresent(e -> errors.add(e.message()));
                        decoded.error().ifPresent(e -> errors.add(e.message()));
                        if (key.isSuccess() && decoded.isSuccess()) entries.put(key.getOrThrow(), decoded.getOrThrow());
                    });
                    // Any failure gives an error with no partial result; DataFixerUpper's result
                    // would also carry the entries that did decode.
                    return errors.isEmpty() ? DataResult.success(entries) : DataResult.error(() -> String.join("; ", errors));
                });
            }

            @Override public String toString() { return "UnboundedMap[" + keyCodec + " -> " + valueCodec + "]"; }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> value) {
                List<T> out = new ArrayList<>();
                for (A a : value) {
                    DataResult<T> encoded = element.encodeStart(ops, a);
                    if (encoded.isError()) return DataResult.error(encoded.error().get().messageSupplier());
                    out.add(encoded.getOrThrow());
                }
                return DataResult.success(ops.createList(out));
            }

            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(list -> {
                    List<A> out = new ArrayList<>();
                    for (T t : list) {
                        DataResult<A> decoded = element.parse(ops, t);
                        // Stops at the first failing element with no partial result, unlike
                        // DataFixerUpper, which goes on and keeps the elements that did decode.
                        if (decoded.isError()) return DataResult.error(decoded.error().get().messageSupplier());
                        out.add(decoded.getOrThrow());
                    }
                    return DataResult.success(out);
                });
            }

            @Override public String toString() { return "List[" + element + "]"; }
        };
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S value) {
                return ((DataResult<A>) from.apply(value)).flatMap(a -> base.encodeStart(ops, a));
            }

            @SuppressWarnings("unchecked")
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return base.parse(ops, input).flatMap(a -> (DataResult<S>) to.apply(a));
            }

            // Shows the base codec's name alone; DataFixerUpper appends a marker such as
            // [flatXmapped] or [xmapped] to it.
            @Override public String toString() { return base.toString(); }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                DataResult<A> decoded = codec.parse(ops, value);
                return decoded.isError() ? DataResult.error(() -> name + ": " + decoded.error().get().message()) : decoded;
            }

            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> output) {
                return codec.encodeStart(ops, value).map(t -> { output.put(name, t); return output; });
            }
        };
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        MapCodec<A> field = fieldOf(name);
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                return input.containsKey(name) ? field.decode(ops, input) : DataResult.success(defaultValue);
            }

            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> output) {
                return Objects.equals(value, defaultValue) ? DataResult.success(output) : field.encode(value, ops, output);
            }
        };
    }
}
