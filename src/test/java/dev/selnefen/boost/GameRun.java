package dev.selnefen.boost;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Runs the stand-in game with the mod the way a player does: the README's launcher, a game
 *  folder and input lines. Each run is its own JVM, since Mixin's state is global. */
public final class GameRun {
    private GameRun() {}

    /** Plays {@code lines} in a fresh JVM and returns what the game printed. */
    public static String play(Path gameDir, boolean iris, List<String> props, String... lines)
            throws IOException, InterruptedException {
        return playAs("Steve", gameDir, iris, props, lines);
    }

    /** The same, signed in as {@code user}. */
    public static String playAs(String user, Path gameDir, boolean iris, List<String> props, String... lines)
            throws IOException, InterruptedException {
        return run(user, gameDir, iris, props, Map.of(), lines);
    }

    /** The same as {@link #play}, with {@code env} added to the game's environment (e.g. a PATH with a
     *  stand-in for a program the mod starts). */
    public static String playWith(Map<String, String> env, Path gameDir, List<String> props, String... lines)
            throws IOException, InterruptedException {
        return run("Steve", gameDir, false, props, env, lines);
    }

    private static String run(String user, Path gameDir, boolean iris, List<String> props, Map<String, String> env,
            String... lines) throws IOException, InterruptedException {
        String cp = Arrays.stream(System.getProperty("surefire.test.class.path",
                        System.getProperty("java.class.path")).split(File.pathSeparator))
                .filter(e -> iris || !e.contains("iris"))
                .collect(Collectors.joining(File.pathSeparator));
        Path script = Files.createTempFile("script", ".txt");
        Files.writeString(script, String.join("\n", lines) + "\n");
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp));
        props.forEach(p -> cmd.add("-D" + p));
        cmd.addAll(List.of("standin.launch.Launch", "--username", user,
                "--gameDir", gameDir.toString(), script.toString()));
        Path out = Files.createTempFile("out", ".txt");
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile());
        pb.environment().putAll(env);
        Process p = pb.start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly().waitFor();
        return Files.readString(out, StandardCharsets.UTF_8);
    }

    public static String play(Path gameDir, String... lines) throws IOException, InterruptedException {
        return play(gameDir, false, List.of(), lines);
    }
}
