// Stand-in for DataFixerUpper's DataResult: the value a codec produced, or the reason it failed.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {
    static <R> DataResult<R> success(R value) {
        return new Success<>(value);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message);
    }

    Optional<R> result();

    Optional<Error<R>> error();

    <U> DataResult<U> map(Function<? super R, ? extends U> function);

    <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> function);

    <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E;

    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    default boolean isSuccess() {
        return result().isPresent();
    }

    default boolean isError() {
        return !isSuccess();
    }

    default Optional<R> resultOrPartial(Consumer<String> onError) {
        error().ifPresent(e -> onError.accept(e.message()));
        return result();
    }

    record Success<R>(R value) implements DataResult<R> {
        public Optional<R> result() { return Optional.ofNullable(value); }
        public Optional<Error<R>> error() { return Optional.empty(); }
        public <U> DataResult<U> map(Function<? super R, ? extends U> function) { return new Success<>(function.apply(value)); }
        public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> function) { return function.apply(value); }
        public <E extends Throwable> R getOrThrow(Function<String, E> exception) { return value; }
    }

    /**
     * Carries only a message: DataFixerUpper's error also holds an optional partial result and a
     * lifecycle, which map and flatMap here cannot pass on.
     */
    record Error<R>(Supplier<String> messageSupplier) implements DataResult<R> {
        public String message() { return messageSupplier.get(); }
        public Optional<R> result() { return Optional.empty(); }
        public Optional<Error<R>> error() { return Optional.of(this); }
        public <U> DataResult<U> map(Function<? super R, ? extends U> function) { return new Error<>(messageSupplier); }
        public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> function) { return new Error<>(messageSupplier); }
        public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E { throw exception.apply(message()); }
        @Override public String toString() { return "DataResult.Error[" + message() + "]"; }
    }
}
