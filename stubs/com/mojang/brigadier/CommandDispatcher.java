// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: a small working dispatcher. execute() walks the tree
// word by word (a matching literal first, else the argument nodes), then runs the command of the node the line ends on.
// A line it cannot follow is refused as Brigadier does: "Unknown command", "Incorrect argument for command", or the
// one argument's own error ("Float must not be more than 2.0, found 3.0"), each "at position N: ...<--[HERE]".
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs one command line (without the leading '/') for the source; answers the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        CommandSyntaxException childError = null;
        int childErrors = 0;
        while (reader.canRead()) {
            childError = null;
            childErrors = 0;
            if (node != root) {
                // One space parts two nodes, and something must follow it.
                if (reader.peek() != ' ' || !reader.canRead(2)) {
                    break;
                }
                reader.skip();
            }
            // A word no child takes is refused where it starts, after the space (as Brigadier does).
            int start = reader.getCursor();
            CommandNode<S> next = null;
            Object value = null;
            for (CommandNode<S> child : node.getRelevantNodes(reader)) {
                int at = reader.getCursor();
                try {
                    value = child.parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw reader.error("Expected whitespace to end one argument, but found trailing data");
                    }
                    next = child;
                    childErrors = 0;
                    break;
                } catch (CommandSyntaxException e) {
                    childError = e;
                    childErrors++;
                    reader.setCursor(at);
                }
            }
            if (next == null) {
                reader.setCursor(start);
                break;
            }
            if (!next.isLiteral()) {
                arguments.put(next.getName(), value);
            }
            node = next;
        }
        if (reader.canRead()) {
            if (childErrors == 1) {
                throw childError;
            }
            throw reader.error(node == root ? "Unknown command" : "Incorrect argument for command");
        }
        if (node.getCommand() == null) {
            throw reader.error("Unknown command");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
