package com.norsavo.phoenixshop.sdk.api.locales.translatable;

import com.norsavo.phoenixshop.sdk.utilities.Colors;

import java.util.Arrays;
import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;

@Getter
public class TranslationLiteral extends Translatable {
    /**
     * The array is shared, not copied, by every derived instance, and the getter exposes it
     * directly.
     */
    private final String[] literal;
    @Setter
    private Object[] arguments;
    @Setter
    private Function<String, String> postProcessor;

    /**
     * The arrays are stored by reference, so the caller must not change them later.
     */
    protected TranslationLiteral(String[] literal, Object... arguments) {
        this.literal = literal;
        this.arguments = arguments;
        this.postProcessor = (str) -> str;
    }

    protected TranslationLiteral(String[] literal, Function<String, String> postParser, Object... arguments) {
        this.literal = literal;
        this.arguments = arguments;
        this.postProcessor = postParser;
    }

    @Override
    public boolean isEmpty() {
        // An empty array still counts as not empty; only a null literal does.
        return literal == null;
    }

    @Override
    public TranslationLiteral postProcessor(Function<String, String> parser) {
        // Replaces, rather than wraps, any existing post-processor.
        return new TranslationLiteral(literal, parser, arguments);
    }

    /**
     * @param arguments the arguments to format this translation context
     * @return a new translation context based off this one with new arguments
     */
    @Override
    public TranslationLiteral arguments(Object... arguments) {
        return new TranslationLiteral(literal, postProcessor, arguments);
    }

    /**
     * Returns a version of this translation context with the colors stripped.
     *
     * @return a new translation context based off this one with no colors ({@link Colors#stripColor(String)})
     */
    @Override
    public TranslationLiteral colorless() {
        // Strips colour after the current post-processor, keeping earlier steps.
        return new TranslationLiteral(literal, str -> Colors.stripColor(postProcessor.apply(str)), arguments);
    }

    /**
     * Returns a version of this translation context with the text lowercased.
     *
     * @return a new translation context based off this one with no capitals ({@link String#toLowerCase()})
     */
    @Override
    public TranslationLiteral lowercase() {
        // Lowercases after the current processor, using the default locale.
        return new TranslationLiteral(literal, str -> postProcessor.apply(str).toLowerCase(), arguments);
    }


    /**
     * Returns the literal values joined by commas.
     *
     * @return The literal values joined by {@code ", "}.
     */
    @Override
    public String asString() {
        // Joins the literal lines, so {"a", "b"} gives "a, b"; throws if literal is null.
        return String.join(", ", literal);
    }

    /**
     * @return a copy of this translation context with a copied arguments array
     */
    @Override
    public TranslationLiteral clone() {
        // Copies arguments only; the literal array stays shared with the original.
        return new TranslationLiteral(literal, postProcessor, Arrays.copyOf(arguments, arguments.length));
    }

    @Override
    public String toString() {
        return "TranslationLiteral(literal=" + Arrays.deepToString(getLiteral()) + ", arguments=" + Arrays.deepToString(getArguments()) + ")";
    }
}
