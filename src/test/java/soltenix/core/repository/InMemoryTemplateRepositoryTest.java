/*
 * Stresses the in-memory repository with four threads that save and delete templates under one
 * shared name. It then checks that the by-name index holds exactly the survivors.
 */
package soltenix.core.repository;

import org.junit.jupiter.api.Test;
import soltenix.core.loader.JsonTemplateLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.assertEquals;

class InMemoryTemplateRepositoryTest {

    @Test
    void concurrentSavesAndDeletesUnderOneNameKeepTheIndex() throws Exception {
        InMemoryTemplateRepository repository = new InMemoryTemplateRepository();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Object>> runs = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            int thread = t;
            runs.add(pool.submit(() -> {
                for (int i = 0; i < 500; i++) {
                    // Ids combine thread and index, so no two threads ever save or delete the same
                    // id.
                    String id = thread + "-" + i;
                    repository.save(JsonTemplateLoader.deserialize(
                            "{\"templateId\":\"" + id + "\",\"templateName\":\"shared\",\"operations\":[]}"));
                    // Even indices are deleted, leaving 250 of 500 per thread: 4 × 250 = 1000
                    // expected by name.
                    if (i % 2 == 0) repository.deleteById(id);
                }
                return null;
            }));
        }
        // get waits for each worker and rethrows any exception it hit, so the count is checked
        // only after all saves and deletes.
        for (Future<Object> run : runs) run.get();
        pool.shutdown();
        assertEquals(1000, repository.findByName("shared").size());
    }
}
