/*
 * Checks that the DSL made by ByteStringStoreDsl.Companion.dsl writes into the builder it was
 * given, keeping values in the order they were added.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.google.protobuf.ByteString;

import org.junit.Test;

import java.util.Arrays;

/** Job 9. */
public class ByteStringStoreDslTest {
    @Test
    public void dslAppendsIntoTheCallersBuilderInOrder() {
        final ByteString a = ByteString.copyFromUtf8("a");
        final ByteString b = ByteString.copyFromUtf8("b");
        final ByteStringStoreOuterClass.ByteStringStore.Builder builder =
                ByteStringStoreOuterClass.ByteStringStore.newBuilder();
        final ByteStringStoreDsl dsl = ByteStringStoreDsl.Companion.dsl(builder);
        dsl.addValue(a);
        dsl.addValue(b);

        assertEquals(Arrays.asList(a, b), dsl.build().getValueList());
        // Reading the caller's own builder shows the DSL wraps it. A copy would leave this list
        // empty.
        assertEquals(Arrays.asList(a, b), builder.getValueList());
    }
}
