/*
 * Strips accent marks from every input string. It returns a new list with one output per input, in
 * the same order.
 */
package io.miviVia.vortex.completely.text.analyze.transform;

import com.miguelfonseca.completely.common.Precondition;
import com.miguelfonseca.completely.text.analyze.Analyzer;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class DiacriticsTransformer extends Analyzer{

	public DiacriticsTransformer() {
	}

	@Override
	public Collection<String> apply(Collection<String> input) {
		Precondition.checkPointer(input!=null);
		List<String> result = new ArrayList<>();
		for(String base:input){
			Precondition.checkPointer(base!=null);
			StringBuilder builder = new StringBuilder();
			// NFD splits a precomposed letter into a base letter plus combining marks, and the
			// loop then drops the marks. For example, "é" becomes "e" plus U+0301 and yields "e".
			// Only the non-spacing mark category is removed.
			final String canonical = Normalizer.normalize(base, Normalizer.Form.NFD);
			for(int i=0;i<canonical.length();i++){
				if(Character.getType(canonical.charAt(i))!=Character.NON_SPACING_MARK){
					builder.append(canonical.charAt(i));
				}
			}
			result.add(builder.toString());
		}
		return result;
	}
}
