// Stand-in for Brigadier's dispatcher: registers command trees, parses a line word by word and runs it.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> candidates = roots;
        ArgumentBuilder<S, ?> node = null;
        // Each space-separated word must fit one node, unlike Brigadier, where an argument reads
        // from a cursor and can take quoted or several words.
        for (String word : command.trim().split(" +")) {
            ArgumentBuilder<S, ?> matched = null;
            CommandSyntaxException error = null;
            for (ArgumentBuilder<S, ?> candidate : candidates) {
                if (!candidate.getRequirement().test(source)) continue;
                try {
                    // The first candidate to match wins, in registration order; Brigadier tries a
                    // matching literal ahead of its argument siblings.
                    if (candidate.matches(word, arguments)) {
                        matched = candidate;
                        break;
                    }
                } catch (CommandSyntaxException e) {
                    error = e;
                }
            }
            if (matched == null) {
                return failed(reader, error != null ? error : unknown(command));
            }
            node = matched;
            candidates = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            return failed(reader, unknown(command));
        }
        return new ParseResults<>(reader, new CommandContext<>(source, arguments), node.getCommand(), null);
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.exception != null) throw parse.exception;
        return parse.command.run(parse.context);
    }

    public int execute(String command, S source) throws CommandSyntaxException {
        return execute(parse(command, source));
    }

    private ParseResults<S> failed(StringReader reader, CommandSyntaxException exception) {
        return new ParseResults<>(reader, null, null, exception);
    }

    private static CommandSyntaxException unknown(String command) {
        return new CommandSyntaxException("Unknown or incomplete command: " + command.trim());
    }
}
