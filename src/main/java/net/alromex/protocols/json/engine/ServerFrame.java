/*
 * Holds the statusCheck and reRegister flags; Lombok generates their getters, equals, hashCode and
 * toString.
 */
package net.alromex.protocols.json.engine;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Fields to maintain server communication.
 */
@Getter
@EqualsAndHashCode
@ToString
public class ServerFrame {
    private Boolean statusCheck;
    private Boolean reRegister;
}
