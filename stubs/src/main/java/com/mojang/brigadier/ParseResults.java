// Stand-in for Brigadier's parse result: the line, the matched command and its arguments, or the error.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class ParseResults<S> {
    private final StringReader reader;
    final CommandContext<S> context;
    final Command<S> command;
    final CommandSyntaxException exception;

    ParseResults(StringReader reader, CommandContext<S> context, Command<S> command, CommandSyntaxException exception) {
        this.reader = reader;
        this.context = context;
        this.command = command;
        this.exception = exception;
    }

    public StringReader getReader() {
        return reader;
    }
}
