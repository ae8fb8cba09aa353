/*
 * Compiles a Java source file with the JDK's system compiler and loads the named class from the
 * directory the class files were written to. compile keeps a per-instance cache keyed by the
 * file's absolute path and reuses the loaded class while the file's last-modified time equals the
 * one stored at compile time; otherwise doCompile builds the -d, -classpath and -encoding options,
 * runs javac and loads the class through a fresh URLClassLoader. Each stage reports failure as a
 * CustomExecutionException with its own error type, and clearCache forces recompilation on the
 * next call.
 */
package soltenix.core.custom;

import soltenix.interfaces.custom.CustomExecutionException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Java 动态编译器
 * 负责编译 Java 源代码并支持缓存管理
 */
public class DynamicCompiler {

    /**
     * JavaCompiler 实例
     */
    private final JavaCompiler compiler;

    /**
     * 已编译类的缓存
     * key: sourcePath, value: CompiledClass
     */
    private final Map<String, CompiledClass> compiledClasses = new HashMap<>();

    /**
     * 已编译类的缓存条目
     */
    private static class CompiledClass {
        /**
         * The class as loaded by the URLClassLoader created for that compilation.
         */
        final Class<?> clazz;
        /**
         * The source's lastModified at compile time, compared for equality in isUpToDate.
         */
        final long sourceTimestamp;
        final String sourcePath;

        CompiledClass(Class<?> clazz, long sourceTimestamp, String sourcePath) {
            this.clazz = clazz;
            this.sourceTimestamp = sourceTimestamp;
            this.sourcePath = sourcePath;
        }

        /**
         * 检查缓存是否仍与源码一致
         * @param sourceFile 源码文件
         * @return true 如果源码未更新
         */
        boolean isUpToDate(File sourceFile) {
            // Equality rather than an ordering test, so any timestamp change, even back to an
            // older time, counts as stale and triggers recompilation.
            return sourceFile.lastModified() == sourceTimestamp;
        }
    }

    /**
     * 构造函数
     * 初始化 JavaCompiler
     * @throws CustomExecutionException 当编译器不可用时
     */
    public DynamicCompiler() throws CustomExecutionException {
        // ToolProvider returns null on a runtime without the compiler, so the instance fails at
        // construction rather than at the first compile.
        this.compiler = ToolProvider.getSystemJavaCompiler();
        if (this.compiler == null) {
            throw new CustomExecutionException(
                "Java dynamic compilation is unavailable. Run SolteNix with a JDK instead of a JRE.",
                CustomExecutionException.ErrorType.COMPILATION_FAILED
            );
        }
    }

    /**
     * 编译 Java 源代码
     * @param sourceFile Java 源文件
     * @param className 完整类名（包名.类名）
     * @return 编译后的 Class 对象
     * @throws CustomExecutionException 当编译失败时
     */
    public Class<?> compile(File sourceFile, String className) throws CustomExecutionException {
        if (!sourceFile.exists()) {
            throw new CustomExecutionException(
                "Java source file does not exist: " + sourceFile.getAbsolutePath(),
                CustomExecutionException.ErrorType.SOURCE_NOT_FOUND
            );
        }

        // Using the absolute path lets the same file reached through different relative paths
        // share one cache entry.
        String cacheKey = sourceFile.getAbsolutePath();

        // 检查缓存
        CompiledClass cached = compiledClasses.get(cacheKey);
        // A hit returns the same Class object, so static state inside it persists across calls.
        // Only successful compilations reach the put below; a failure throws first and leaves any
        // older entry, which stays stale, so the next call compiles again.
        if (cached != null && cached.isUpToDate(sourceFile)) {
            // 缓存有效，直接返回
            return cached.clazz;
        }

        // 缓存失效或不存在，重新编译
        Class<?> clazz = doCompile(sourceFile, className);

        // 放入缓存
        compiledClasses.put(cacheKey, new CompiledClass(clazz, sourceFile.lastModified(), cacheKey));

        return clazz;
    }

    /**
     * 执行实际的编译操作
     * @param sourceFile Java 源文件
     * @param className 完整类名
     * @return 编译后的 Class 对象
     * @throws CustomExecutionException 当编译失败时
     */
    private Class<?> doCompile(File sourceFile, String className) throws CustomExecutionException {
        // One collector receives diagnostics from both the file manager and the compile task; it
        // is read afterwards to judge success and to build the error text.
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();

        // try-with-resources closes the file manager after compiling and loading; an IOException
        // from reading or closing is wrapped below as COMPILATION_FAILED.
        try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, null, null)) {
            // 准备源文件
            Iterable<? extends JavaFileObject> compilationUnits = fileManager.getJavaFileObjects(sourceFile);

            // 准备编译选项
            List<String> options = new ArrayList<>();

            // 设置输出目录为源文件所在目录
            // 这样编译生成的 .class 文件和源码在同一目录
            File outputDir = sourceFile.getAbsoluteFile().getParentFile();
            // javac writes class files under this directory in package subfolders, so outputDir is
            // also the classpath root given to the loader; the source directory must therefore be
            // writable.
            options.add("-d");
            options.add(outputDir.getAbsolutePath());

            // 设置类路径：系统类路径 + 应用 JAR
            String classpath = buildClasspath();
            // The running JVM's class path plus the soltenix.app.jar.path property lets custom code
            // reference application classes; when both are empty the option value is an empty
            // string.
            options.add("-classpath");
            options.add(classpath);

            // 设置字符编码
            options.add("-encoding");
            // Sources are read as UTF-8 regardless of the platform default charset.
            options.add("UTF-8");

            // 执行编译
            JavaCompiler.CompilationTask task = compiler.getTask(
                null,
                fileManager,
                diagnostics,
                options,
                null,
                compilationUnits
            );

            // call() runs javac synchronously and returns false when it reports errors.
            boolean success = task.call();

            // 检查编译结果：编译失败才视为失败，警告与提示不影响
            if (!success) {
                String errorMsg = buildCompilationErrorMessage(sourceFile, diagnostics);
                throw new CustomExecutionException(errorMsg, CustomExecutionException.ErrorType.COMPILATION_FAILED);
            }

            // 加载编译后的类（从源文件所在目录加载）
            return loadCompiledClass(outputDir, className);

        } catch (IOException e) {
            throw new CustomExecutionException(
                "I/O error during compilation: " + e.getMessage(),
                e,
                CustomExecutionException.ErrorType.COMPILATION_FAILED
            );
        }
    }

    /**
     * 构建编译类路径
     *
     * <p>包含系统 classpath 和应用 JAR，用于编译引用 SolteNix 类的自定义算子。</p>
     *
     * @return classpath 字符串
     */
    private String buildClasspath() {
        StringBuilder classpath = new StringBuilder();

        // 添加系统类路径
        String systemClasspath = System.getProperty("java.class.path");
        // Parts are joined with File.pathSeparator, added only when both exist, giving for example
        // "lib/a.jar:app.jar" on Unix or just "app.jar" when the system class path is empty.
        if (systemClasspath != null && !systemClasspath.isEmpty()) {
            classpath.append(systemClasspath);
        }

        // 添加应用 JAR 路径
        String appJarPath = System.getProperty("soltenix.app.jar.path");
        if (appJarPath != null && !appJarPath.isEmpty()) {
            if (classpath.length() > 0) {
                classpath.append(File.pathSeparator);
            }
            classpath.append(appJarPath);
        }

        return classpath.toString();
    }

    /**
     * 加载编译后的类
     * @param outputDir 输出目录
     * @param className 完整类名
     * @return 加载的 Class 对象
     * @throws CustomExecutionException 当加载失败时
     */
    private Class<?> loadCompiledClass(File outputDir, String className) throws CustomExecutionException {
        try {
            // A new loader per compilation lets a recompiled class be loaded again; its parent is
            // this class's loader, which is asked first, so only classes not found there are read
            // from outputDir.
            URLClassLoader classLoader = new URLClassLoader(
                new URL[]{outputDir.toURI().toURL()},
                this.getClass().getClassLoader()
            );
            return classLoader.loadClass(className);
        } catch (Exception e) {
            throw new CustomExecutionException(
                "Failed to load compiled class: " + className + " - " + e.getMessage(),
                e,
                CustomExecutionException.ErrorType.CLASS_LOADING_FAILED
            );
        }
    }

    /**
     * 构建编译错误消息
     * @param sourceFile 源文件
     * @param diagnostics 编译诊断信息
     * @return 错误消息
     */
    private String buildCompilationErrorMessage(File sourceFile, DiagnosticCollector<JavaFileObject> diagnostics) {
        StringBuilder sb = new StringBuilder();
        sb.append("Failed to compile Java file: ").append(sourceFile.getName()).append("\n");

        for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
            if (diagnostic.getKind() == Diagnostic.Kind.ERROR) {
                sb.append(String.format("  Line %d: %s%n",
                    diagnostic.getLineNumber(),
                    diagnostic.getMessage(Locale.getDefault())));
            }
        }

        return sb.toString();
    }

    /**
     * 清除所有缓存
     */
    public void clearCache() {
        compiledClasses.clear();
    }

    /**
     * 清除指定源码的缓存
     * @param sourcePath 源文件路径
     */
    public void clearCache(String sourcePath) {
        // The key must be the absolute path that compile uses; any other path form leaves the
        // entry in place.
        compiledClasses.remove(sourcePath);
    }

    /**
     * 获取缓存大小
     * @return 缓存中的类数量
     */
    public int getCacheSize() {
        return compiledClasses.size();
    }
}
