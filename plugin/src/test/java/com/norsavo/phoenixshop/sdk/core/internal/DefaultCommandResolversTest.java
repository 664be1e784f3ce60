package com.norsavo.phoenixshop.sdk.core.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norsavo.phoenixshop.sdk.api.exceptions.ParameterParsingException;
import com.norsavo.phoenixshop.sdk.api.locales.translatable.TranslationKey;
import com.norsavo.phoenixshop.sdk.api.plugin.commands.ArgumentStack;

import java.math.BigInteger;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Number arguments go through Parsers.parseNumber, then are narrowed to the type asked for. */
class DefaultCommandResolversTest {

    private final DefaultCommandResolvers resolvers = new DefaultCommandResolvers(null);

    private Object resolve(Class<?> type, String token) {
        return resolvers.getClassResolver(type).resolve(null, new ArgumentStack(List.of(token)));
    }

    @Test
    void numbersAreReadThenNarrowed() {
        assertEquals(42, resolve(int.class, " 42 "));
        assertEquals(2, resolve(Integer.class, "2.9"));
        assertEquals(3L, resolve(Number.class, "3"));
        assertEquals(2.5, resolve(Number.class, "2.5"));
        assertEquals(1000.0, resolve(Number.class, "1e3"));
    }

    @Test
    void numbersTheTypeCannotHoldAreRefused() {
        assertThrows(ParameterParsingException.class, () -> resolve(Integer.class, "3000000000"));
        assertThrows(ParameterParsingException.class, () -> resolve(Short.class, "40000"));
        assertThrows(ParameterParsingException.class, () -> resolve(BigInteger.class, "2.5"));
    }

    @Test
    void textThatIsNoDecimalNumberIsRefusedWithTheToken() {
        for (String token : List.of("abc", "", "NaN", "Infinity", "1f", "0x10")) {
            ParameterParsingException refusal = assertThrows(ParameterParsingException.class, () -> resolve(Long.class, token));
            TranslationKey translation = (TranslationKey) refusal.getTranslation();
            assertEquals("command.must-be-a-number", translation.getKey());
            assertEquals(List.of("%num%", token), List.of(translation.getArguments()));
        }
    }
}
