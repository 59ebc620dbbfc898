/*
 * Carries one policy value p, with Lombok accessors, equality and constructors.
 */
package net.alromex.sgf.property;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PolicyEvaluation {
    float p;
}
