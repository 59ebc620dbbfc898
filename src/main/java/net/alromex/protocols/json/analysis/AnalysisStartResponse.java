/*
 * Response that adds a string id to the inherited HactarResponse fields.
 */
package net.alromex.protocols.json.analysis;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import net.alromex.protocols.json.session.HactarResponse;

/**
 * The inherited fields also count in equals and hashCode.
 */
@EqualsAndHashCode(callSuper = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AnalysisStartResponse extends HactarResponse {
    private String id;
}
