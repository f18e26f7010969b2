/*
 * Runs several analyzers as a pipeline, in constructor argument order. Each stage consumes the
 * collection that the previous stage returned.
 */
package io.miviVia.vortex.completely.text.analyze;

import com.miguelfonseca.completely.common.Precondition;
import com.miguelfonseca.completely.text.analyze.Analyzer;

import java.util.ArrayList;
import java.util.Collection;

public final class ChainedAnalyzer extends Analyzer{
	private final Collection<Analyzer> chain = new ArrayList<>();

	/**
	 * Null entries are dropped here, so apply never calls a null stage. With no stages, apply
	 * returns a copy of its input.
	 */
	public ChainedAnalyzer(Analyzer ... chain) {
		for(Analyzer analyzer:chain){
			if(analyzer!=null){
				this.chain.add(analyzer);
			}
		}
	}

	@Override
	public Collection<String> apply(Collection<String> input) {
		Precondition.checkPointer(input!=null);
		Collection<String> result = new ArrayList<>(input);
		for(Analyzer analyzer:this.chain){
			result = analyzer.apply(result);
		}
		return result;
	}
}
