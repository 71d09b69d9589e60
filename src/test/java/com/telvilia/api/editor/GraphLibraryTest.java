/*
 * Checks GraphLibrary against a folder that does not exist yet. Listing starts empty and writes
 * create the folder, with names coming back sorted. A second write without overwrite fails with
 * FileAlreadyExistsException, overwrite replaces the file, and reading an unknown name throws
 * IOException.
 */
package com.telvilia.api.editor;

import com.telvilia.api.graph.GraphDocument;
import com.telvilia.example.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GraphLibraryTest {
    @Test void writesListsAndReadsGraphs(@TempDir Path folder) throws IOException {
        GraphLibrary library = new GraphLibrary(folder.resolve("library"));
        assertEquals(List.of(), library.entries());
        GraphDocument graph = ExampleHost.graph(), other = graph.withOutput("node_1");
        library.write("world", graph, false);
        library.write("cave", other, false);
        assertEquals(List.of("cave", "world"), library.entries());
        assertThrows(FileAlreadyExistsException.class, () -> library.write("world", other, false));
        assertEquals(graph, library.read("world"));
        library.write("world", other, true);
        assertEquals(other, library.read("world"));
        assertThrows(IOException.class, () -> library.read("missing"));
    }
}
