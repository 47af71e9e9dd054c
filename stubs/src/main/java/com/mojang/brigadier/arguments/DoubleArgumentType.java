// Stand-in for brigadier, written from this project's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg(double min, double max) { return new DoubleArgumentType(min, max); }

    public static double getDouble(CommandContext<?> context, String name) { return context.getArgument(name, Double.class); }

    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double result = reader.readDouble();
        if (result < minimum) {
            reader.setCursor(start);
            // Each failure makes a new exception type here, where brigadier throws its built-in
            // doubleTooLow or doubleTooHigh types with the same text.
            throw new SimpleCommandExceptionType(new LiteralMessage("Double must not be less than " + minimum + ", found " + result)).createWithContext(reader);
        }
        if (result > maximum) {
            reader.setCursor(start);
            throw new SimpleCommandExceptionType(new LiteralMessage("Double must not be more than " + maximum + ", found " + result)).createWithContext(reader);
        }
        return result;
    }
}
