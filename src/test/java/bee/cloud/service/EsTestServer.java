package bee.cloud.service;

import java.io.File;
import java.io.IOException;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.springframework.util.FileSystemUtils;

/** Starts one in-JVM Elasticsearch 7.10.2 node (HTTP on 127.0.0.1:9201, IK stand-in plugin) once per JVM. */
public final class EsTestServer {

    private static ElasticsearchClusterRunner runner;

    public static synchronized void start() {
        if (runner != null) {
            return;
        }
        // surefire runs with -ea; ES 7.10.2's OsProbe asserts a cgroup-v1 cpuacct layout this host lacks
        EsTestServer.class.getClassLoader().setPackageAssertionStatus("org.elasticsearch", false);
        File base = new File("target/es-test");
        FileSystemUtils.deleteRecursively(base);
        ElasticsearchClusterRunner r = new ElasticsearchClusterRunner();
        r.onBuild((i, settings) -> settings.put("discovery.type", "single-node")); // skips 3s bootstrap wait
        r.build(ElasticsearchClusterRunner.newConfigs().basePath(base.getAbsolutePath()).numOfNode(1)
                .baseHttpPort(9200).pluginTypes("bee.stub.ik.IkAnalysisPlugin"));
        r.ensureYellow();
        runner = r;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                r.close();
            } catch (IOException ignored) {
                // JVM is exiting anyway
            }
        }));
    }
}
