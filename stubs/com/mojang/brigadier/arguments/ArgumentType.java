// Stand-in for brigadier's ArgumentType: reads one typed token.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /** Reads the token, or throws IllegalArgumentException with the message the source sees. */
    T parse(String token);
}
