/*
 * Wraps a protobuf ByteStringStore builder: callers append ByteString values with addValue, then
 * call build to get the message, and instances come only from the companion's dsl factory.
 */
package unnamed

import com.google.protobuf.ByteString

/** DSL wrapper around a [ByteStringStoreOuterClass.ByteStringStore] builder. */
class ByteStringStoreDsl private constructor(
    private val builder: ByteStringStoreOuterClass.ByteStringStore.Builder,
) {
    fun build(): ByteStringStoreOuterClass.ByteStringStore = builder.build()

    fun addValue(value: ByteString) {
        builder.addValue(value)
    }

    companion object {
        /**
         * The wrapper keeps the caller's builder itself, so values added here also appear on that
         * builder.
         */
        fun dsl(builder: ByteStringStoreOuterClass.ByteStringStore.Builder): ByteStringStoreDsl =
            ByteStringStoreDsl(builder)

    }

}
