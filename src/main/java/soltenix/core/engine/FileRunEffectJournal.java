/*
 * Keeps a durable, append-only record of outside side effects, so a replay can reuse a finished
 * result instead of repeating the effect. Each effect is keyed by run id, operation path,
 * invocation and subrequest. begin writes a SENDING line before the effect and succeeded writes a
 * SUCCEEDED line with its result. The in-memory records map holds the latest line per key. On open
 * the log is read back and checked by load, and an exclusive file lock keeps a second journal off
 * the same file.
 */
package soltenix.core.engine;

import soltenix.core.logging.Log;
import soltenix.core.util.JsonUtils;
import soltenix.interfaces.engine.RunEffectJournal;
import soltenix.interfaces.util.FailureDiagnostics;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FileRunEffectJournal implements RunEffectJournal, AutoCloseable {
    /**
     * Written once when the file is created. load refuses any file that does not start with it.
     */
    private static final String HEADER = "SOLTENIX_OFFICIAL_EFFECTS_1\n";
    /**
     * The caps are 4 MiB per record line and 64 MiB for the whole file. The file cap also keeps
     * the length safe to cast to int in load.
     */
    private static final int MAX_RECORD_BYTES = 4 * 1024 * 1024;
    private static final long MAX_LOG_BYTES = 64L * 1024L * 1024L;

    private final FileChannel channel;
    private final FileLock lock;
    private final Map<String, JSONObject> records = new LinkedHashMap<>();
    /**
     * Set by close or by a failed append inside persist. Once true, check makes every public call
     * fail.
     */
    private boolean closed;

    public FileRunEffectJournal(Path directory) throws IOException {
        this(directory, false);
    }

    public static FileRunEffectJournal create(Path directory) throws IOException {
        return new FileRunEffectJournal(directory, true);
    }

    private FileRunEffectJournal(Path directory, boolean create) throws IOException {
        Path root = directory.toAbsolutePath().normalize();
        if (create) {
            Files.createDirectories(root);
        }
        // Comparing the real path with the normalized absolute path rejects a directory reached
        // through a symbolic link.
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) || !root.toRealPath().equals(root)) {
            throw unavailable();
        }
        Path log = root.resolve("journal.log");
        if (Files.isSymbolicLink(log)) {
            throw unavailable();
        }
        // create uses CREATE_NEW, so it fails when journal.log already exists.
        channel = create
                ? FileChannel.open(log, StandardOpenOption.CREATE_NEW, StandardOpenOption.READ, StandardOpenOption.WRITE)
                : FileChannel.open(log, StandardOpenOption.READ, StandardOpenOption.WRITE);
        FileLock owned = null;
        try {
            // tryLock returns null when another process holds the lock. It throws
            // OverlappingFileLockException when this JVM already holds one. Both cases end in the
            // catch below.
            owned = channel.tryLock();
            if (owned == null) {
                throw unavailable();
            }
            if (create) {
                append(HEADER.getBytes(StandardCharsets.UTF_8));
            } else {
                load();
            }
            // lock is assigned only after the header write or load has succeeded.
            lock = owned;
        } catch (IOException | RuntimeException failure) {
            Log.warn("FileRunEffectJournal", "Failure: %s", FailureDiagnostics.describe(failure));
            if (owned != null) {
                owned.release();
            }
            channel.close();
            // On any failed open, the lock is released and the channel is closed before
            // rethrowing.
            throw (IOException) FailureDiagnostics.caused(unavailable(), failure);
        }
    }

    @Override
    public synchronized JSONObject begin(Key key) throws IOException {
        check();
        // A SUCCEEDED record returns a copy of its result and writes nothing. A key still in
        // SENDING means the effect may or may not have happened, so UnknownEffect is thrown
        // instead of allowing a second send.
        JSONObject existing = records.get(identity(key));
        if (existing != null) {
            if (!"SUCCEEDED".equals(existing.getString("state"))) {
                throw new UnknownEffect();
            }
            return new JSONObject(existing.getJSONObject("result").toString());
        }
        JSONObject sending = new JSONObject()
                .put("schemaVersion", 1)
                .put("key", key.json())
                .put("state", "SENDING");
        // The SENDING line is forced to disk before null tells the caller to perform the effect.
        persist(sending);
        return null;
    }

    @Override
    public synchronized void succeeded(Key key, JSONObject result) throws IOException {
        check();
        JSONObject sending = records.get(identity(key));
        // Only a key whose latest record is SENDING can be completed, so a second call for the
        // same key fails.
        if (sending == null || !"SENDING".equals(sending.optString("state"))) {
            throw unavailable();
        }
        persist(new JSONObject(sending.toString())
                .put("state", "SUCCEEDED")
                .put("result", new JSONObject(result.toString())));
    }

    public synchronized List<Map<String, Object>> evidence(String runId) throws IOException {
        check();
        List<Map<String, Object>> evidence = new ArrayList<>();
        for (JSONObject record : records.values()) {
            JSONObject key = record.getJSONObject("key");
            // Each item holds the key fields plus the latest state. The list and each map are
            // read-only.
            if (runId.equals(key.getString("runId"))) {
                Map<String, Object> item = new LinkedHashMap<>(plainObject(key));
                item.put("state", record.getString("state"));
                evidence.add(Collections.unmodifiableMap(item));
            }
        }
        return List.copyOf(evidence);
    }

    private static Map<String, Object> plainObject(JSONObject object) {
        Map<String, Object> values = JsonUtils.toMap(object);
        values.replaceAll((name, value) -> plainValue(value));
        return values;
    }

    private static Object plainValue(Object value) {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return plainObject((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> values = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                values.add(plainValue(array.opt(i)));
            }
            return values;
        }
        return value;
    }

    private void load() throws IOException {
        long length = channel.size();
        if (length < HEADER.length() || length > MAX_LOG_BYTES) {
            throw unavailable();
        }
        ByteBuffer bytes = ByteBuffer.allocate((int) length);
        while (bytes.hasRemaining()) {
            if (channel.read(bytes) < 0) {
                throw unavailable();
            }
        }
        String contents = new String(bytes.array(), StandardCharsets.UTF_8);
        // A missing final newline can mean a partly written last line, so the whole file is
        // refused.
        if (!contents.startsWith(HEADER) || !contents.endsWith("\n")) {
            throw unavailable();
        }
        try {
            for (String line : contents.substring(HEADER.length()).split("\n")) {
                if (line.isEmpty()) {
                    continue;
                }
                if (line.getBytes(StandardCharsets.UTF_8).length > MAX_RECORD_BYTES) {
                    throw unavailable();
                }
                JSONObject record = new JSONObject(line);
                JSONObject json = record.getJSONObject("key");
                if (record.getInt("schemaVersion") != 1) {
                    throw unavailable();
                }
                Key key = new Key(json.getString("runId"), json.getString("operationPath"),
                        json.getLong("invocation"), json.getLong("subrequest"));
                String id = identity(key);
                String state = record.getString("state");
                JSONObject previous = records.get(id);
                // A SENDING line is accepted only for an unseen key. A SUCCEEDED line is accepted
                // only directly after SENDING and only with a result object. So SENDING then
                // SUCCEEDED loads, while SENDING twice, or SUCCEEDED alone, fails.
                if ("SENDING".equals(state) ? previous != null
                        : !"SUCCEEDED".equals(state) || previous == null
                        || !"SENDING".equals(previous.getString("state"))
                        || record.optJSONObject("result") == null) {
                    throw unavailable();
                }
                records.put(id, record);
            }
        } catch (RuntimeException invalid) {
            Log.warn("FileRunEffectJournal", "Failure: %s", FailureDiagnostics.describe(invalid));
            throw (IOException) FailureDiagnostics.caused(unavailable(), invalid);
        }
    }

    private void persist(JSONObject record) throws IOException {
        byte[] bytes = (record + "\n").getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_RECORD_BYTES) {
            throw unavailable();
        }
        try {
            // The line is written before the map is updated, so the map never holds a record that
            // is not on disk.
            append(bytes);
            JSONObject json = record.getJSONObject("key");
            records.put(identity(new Key(json.getString("runId"), json.getString("operationPath"),
                    json.getLong("invocation"), json.getLong("subrequest"))), record);
        } catch (IOException | RuntimeException failure) {
            Log.warn("FileRunEffectJournal", "Failure: %s", FailureDiagnostics.describe(failure));
            // After a failed append the file's tail is unknown, so the journal refuses all later
            // calls. The size check above fails without closing.
            closed = true;
            throw (IOException) FailureDiagnostics.caused(unavailable(), failure);
        }
    }

    private void append(byte[] bytes) throws IOException {
        // The cap is checked before writing, so an append over the cap leaves the file unchanged.
        if (channel.size() + bytes.length > MAX_LOG_BYTES) {
            throw unavailable();
        }
        channel.position(channel.size());
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
        // force(true) flushes both data and file metadata before returning.
        channel.force(true);
    }

    private static String identity(Key key) {
        // Length prefixes stop fields from running together, so a colon inside a field cannot make
        // two keys match. For example, runId "r1", path "op", invocation 0 and subrequest 3 give
        // "2:r12:op:0:3".
        return key.runId.length() + ":" + key.runId + key.operationPath.length() + ":" + key.operationPath
                + ":" + key.invocation + ":" + key.subrequest;
    }

    private void check() throws IOException {
        // isValid becomes false once the lock is released or its channel is closed.
        if (closed || !lock.isValid()) {
            throw unavailable();
        }
    }

    private static IOException unavailable() {
        return new IOException("Write journal is unavailable; automatic replay is blocked");
    }

    @Override
    public synchronized void close() throws IOException {
        // closed is set first so later calls fail even if release throws. The finally block still
        // closes the channel.
        closed = true;
        try {
            lock.release();
        } finally {
            channel.close();
        }
    }
}
