/*
 * Response carrying a search-complete flag and a list of analysis results on top of
 * HactarResponse.
 */
package net.alromex.protocols.json.analysis;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import net.alromex.protocols.json.session.HactarResponse;

@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
public class AnalysisResponse extends HactarResponse {

    /**
     * False when built without arguments.
     */
    private boolean searchComplete;
    private List<AnalysisResult> result;
}
