// Stand-in for Brigadier's com.mojang.brigadier.tree.CommandNode: one node of the command tree, a literal word or a
// named argument, with the command run when the line ends on it. Nodes of the same name merge, as in Brigadier.
package com.mojang.brigadier.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    /** A null type makes a literal node. */
    public CommandNode(String name, ArgumentType<?> type, Command<S> command) {
        this.name = name;
        this.type = type;
        this.command = command;
    }

    public String getName() { return name; }
    public Command<S> getCommand() { return command; }
    public boolean isLiteral() { return type == null; }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = children.get(node.name);
        if (old == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) {
            old.command = node.command;
        }
        for (CommandNode<S> grandchild : node.getChildren()) {
            old.addChild(grandchild);
        }
    }

    /** The literal child named by the next word if there is one, else every argument child. */
    public List<CommandNode<S>> getRelevantNodes(StringReader reader) {
        String word = nextWord(reader);
        CommandNode<S> literal = children.get(word);
        if (literal != null && literal.isLiteral()) {
            return List.of(literal);
        }
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : children.values()) {
            if (!child.isLiteral()) arguments.add(child);
        }
        return arguments;
    }

    /** Reads this node at the cursor: a literal answers its name, an argument its value. */
    public Object parse(StringReader reader) throws CommandSyntaxException {
        if (type != null) {
            return type.parse(reader);
        }
        if (!nextWord(reader).equals(name)) {
            throw reader.error("Incorrect literal for command");
        }
        reader.setCursor(reader.getCursor() + name.length());
        return name;
    }

    private static String nextWord(StringReader reader) {
        String s = reader.getString();
        int end = s.indexOf(' ', reader.getCursor());
        return s.substring(reader.getCursor(), end < 0 ? s.length() : end);
    }
}
