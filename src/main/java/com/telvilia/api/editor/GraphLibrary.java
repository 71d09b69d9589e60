package com.telvilia.api.editor;

import com.telvilia.api.graph.GraphDocument;
import com.telvilia.api.graph.GraphJson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.stream.Stream;

/** A folder of saved graphs: the name {@code n} is the file {@code n.json}. */
public final class GraphLibrary {
    private final Path directory;

    public GraphLibrary(Path directory) {
        this.directory = directory;
    }

    public Path directory() {
        return directory;
    }

    /** The saved names, sorted; none while the folder doesn't exist. */
    public List<String> entries() throws IOException {
        if (!Files.isDirectory(directory)) return List.of();
        try (Stream<Path> files = Files.list(directory)) {
            return files.map(file -> file.getFileName().toString()).filter(file -> file.endsWith(".json"))
                    .map(file -> file.substring(0, file.length() - 5)).sorted().toList();
        }
    }

    public GraphDocument read(String name) throws IOException {
        return GraphJson.read(Files.readString(directory.resolve(name + ".json")));
    }

    /** Without overwrite, an existing file throws FileAlreadyExistsException. */
    public void write(String name, GraphDocument graph, boolean overwrite) throws IOException {
        Files.createDirectories(directory);
        Path file = directory.resolve(name + ".json");
        if (overwrite) Files.writeString(file, GraphJson.write(graph));
        else Files.writeString(file, GraphJson.write(graph), StandardOpenOption.CREATE_NEW);
    }
}
