/*
 * Parses a "<number>.<patch>" pair from the last segment of a path and keeps the path;
 * UpdateService orders versions by these two numbers.
 */
package ru.ip.server.update;

import java.nio.file.Path;

import ru.ip.server.utils.CastUtils;

public class Version {

    private final Integer number;
    private final Integer patch;
    private final Path path;

    public Version(Path path) {
        this.path = path;

        // Splits on a literal dot; segments after the second are ignored, and a name with no dot
        // has no split[1] and throws.
        String[] split = path.getFileName().toString().split("\\.");
        number = CastUtils.getIntegerValue(split[0]);
        patch = CastUtils.getIntegerValue(split[1]);
    }

    public Integer getNumber() {
        return number;
    }

    public Integer getPatch() {
        return patch;
    }

    public Path getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "Version{" +
                "number=" + number +
                ", patch=" + patch +
                ", path=" + path +
                '}';
    }

}
