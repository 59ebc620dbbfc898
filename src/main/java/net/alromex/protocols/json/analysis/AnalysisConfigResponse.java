/*
 * Response that adds an analysis configuration to the fields inherited from HactarResponse.
 */
package net.alromex.protocols.json.analysis;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import net.alromex.protocols.json.session.HactarResponse;

@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class AnalysisConfigResponse extends HactarResponse {

    private AnalysisConfig config;
}
