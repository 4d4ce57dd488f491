// Stand-in for brigadier's CommandDispatcher: registered command trees, and (host) running a typed line.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** (host) Runs a line such as "camerafigsmod quality 1"; nodes the source may not use are unknown to it. */
    public int execute(String line, S source) {
        List<ArgumentBuilder<S, ?>> options = roots;
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = null;
        for (String token : line.trim().split(" +")) {
            node = null;
            for (ArgumentBuilder<S, ?> child : options) {
                Object value = child.requirement.test(source) ? child.parse(token) : null;
                if (value != null) {
                    node = child;
                    arguments.put(child.name, value);
                    break;
                }
            }
            if (node == null) break;
            options = node.children;
        }
        if (node == null || node.command == null) throw new IllegalArgumentException("Unknown or incomplete command: " + line);
        return node.command.run(new CommandContext<>(source, arguments));
    }
}
