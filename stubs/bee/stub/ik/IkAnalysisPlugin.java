// Stand-in for the IK analysis plugin (elasticsearch-analysis-ik), which no registry serves:
// registers tokenizer and analyzer "ik_max_word" over Lucene's standard tokenizer
// (plus lowercase for the analyzer), so mappings and settings naming ik_max_word work.
package bee.stub.ik;

import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.elasticsearch.index.analysis.AbstractIndexAnalyzerProvider;
import org.elasticsearch.index.analysis.AnalyzerProvider;
import org.elasticsearch.index.analysis.TokenizerFactory;
import org.elasticsearch.indices.analysis.AnalysisModule.AnalysisProvider;
import org.elasticsearch.plugins.AnalysisPlugin;
import org.elasticsearch.plugins.Plugin;

public class IkAnalysisPlugin extends Plugin implements AnalysisPlugin {

    public static final String NAME = "ik_max_word";

    @Override
    public Map<String, AnalysisProvider<TokenizerFactory>> getTokenizers() {
        return Map.of(NAME, (indexSettings, env, name, settings) ->
                TokenizerFactory.newFactory(name, StandardTokenizer::new));
    }

    @Override
    public Map<String, AnalysisProvider<AnalyzerProvider<? extends org.apache.lucene.analysis.Analyzer>>> getAnalyzers() {
        return Map.of(NAME, (indexSettings, env, name, settings) ->
                new AbstractIndexAnalyzerProvider<StandardAnalyzer>(indexSettings, name, settings) {
                    private final StandardAnalyzer analyzer = new StandardAnalyzer();

                    @Override
                    public StandardAnalyzer get() {
                        return analyzer;
                    }
                });
    }
}
