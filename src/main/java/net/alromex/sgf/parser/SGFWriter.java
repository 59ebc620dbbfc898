/*
 * Writes a node tree back as SGF text by following each node's next-container chain. Where a node
 * has a first child, it writes that node's continuation and then the child and each of its
 * siblings as parenthesised variations. Node text longer than 15 characters is put on its own
 * line.
 */
package net.alromex.sgf.parser;

import java.io.IOException;
import java.io.Writer;

public class SGFWriter {

    public void writeGame(Writer file, NodeDataContainer node, GameIOConfig config)
            throws IOException {
        file.write("\n(");
        writeTree(file, node, config);
        file.write("\n)\n");
    }

    public void writeTree(Writer file, NodeDataContainer node, GameIOConfig config)
            throws IOException {

        boolean firstLine = true;

        while (true) {
            String str = node.toString(config);
            if (!firstLine && (str.length() > 15)) {
                file.write("\n");
            }

            file.write(str);

            NodeDataContainer child = node.getFirstChild();
            // Once variations appear, the rest of the line is written recursively and this loop
            // returns, so the continuation is not written twice.
            if (child != null) {
                // handle variations
                //
                file.write("\n(");
                NodeDataContainer nextNode = node.getNextContainer();
                if (nextNode != null) {
                    file.write("\n");
                    writeTree(file, nextNode, config);
                }

                file.write("\n)");

                while (child != null) {
                    file.write("\n(\n");
                    writeTree(file, child, config);
                    file.write("\n)\n");

                    child = child.getSibling();
                }

                return;
            }

            node = node.getNextContainer();

            if (node == null) {
                return;
            }

            // For example, after a 20-character node the next node starts on a new line here;
            // after a 10-character node it does so only if its own text exceeds 15 characters.
            firstLine = str.length() > 15;

            if (firstLine) {
                file.write("\n");
            }
        }
    }
}
