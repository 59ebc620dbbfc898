package net.alromex.sgf.parser;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.alromex.sgf.GenericProperty;
import net.alromex.sgf.PropertyFactory;
import net.alromex.sgf.SGFSettings;
import net.alromex.sgf.sgfimport.GIBImport;
import net.alromex.sgf.sgfimport.NGFImport;
import net.alromex.sgf.sgfimport.UGIImport;
import net.alromex.sgf.util.CancelStatus;

/**
 * Read SGF data and construct the tree structure containing
 * all data.
 */
public class SGFParser implements PropertyConstants {

    /**
     * Stays null unless the second constructor is used; when set, readNodes checks it once per
     * node.
     */
    private CancelStatus cancelStatus;

    /**
     * The limit is on only when parseFile gets maxDepth > 0. maxDepth then counts down once per
     * readNodes call, variations included. With 3, four nodes are read and the fifth call sets
     * limitReached.
     */
    private boolean limitEnabled = false;
    private int maxDepth;
    /**
     * Once set, every read returns at once with the partial tree, until the next parseFile call
     * clears it.
     */
    private boolean limitReached = false;

    private final SGFTokenizer tokenizer;
    private final PropertyParser propertyParser;
    private final Set<String>  ignoredProperties;

    /**
     * A game already parsed by hasNext or parseFile but not yet handed out by next().
     */
    private NodeDataContainer pendingContainer;

    private boolean gameInfoPresent;
    /**
     * Once set, hasNext and next stop reading input.
     */
    private boolean endReached = false;


    public SGFParser(SGFTokenizer tokenizer) {
        super();
        this.tokenizer      = tokenizer;
        this.propertyParser = new PropertyParser();
        this.ignoredProperties = SGFSettings.getSGFSettings().getIgnorePropertySet();
    }

    public SGFParser(SGFTokenizer tokenizer, CancelStatus cancelStatus) {
        this(tokenizer);
        this.cancelStatus = cancelStatus;
    }

    // ---------------------------------------------------- getters & setters

     public boolean isGameInfoPresent() {
        return gameInfoPresent;
    }

    public void setGameInfoPresent(boolean gameInfoPresent) {
        this.gameInfoPresent = gameInfoPresent;
    }


    /**
     * Read one SGF game.
     *
     * @return the first node
     * @throws IOException
     * @throws SGFReadError
     */
    private NodeDataContainer readGame(boolean mainGame) throws IOException, SGFReadError {
        // Reset for each game; readTree sets it when it meets a node with game info properties.
        this.gameInfoPresent = false;

        try {
            // For later games, an error here (such as end of file) is dropped. currentSymbol was
            // already reset to ' ', so readTree sees no '(' and returns null, which ends hasNext.
            tokenizer.getSGFNextToken();
        } catch (SGFReadError e) {
            if (mainGame) {
                tokenizer.addWarning(e);
                throw e;
            }
        }

        NodeDataContainer retval;
        try {
            // Root mode leaves the final ')' as the current token, so nothing past the game is
            // read yet.
            retval = readTree(true, (NodeDataContainer) null);
        } catch (StackOverflowError e) {
            endReached = true;
            throw new SGFReadError(e, "Game tree nested too deeply");
        }

        // A truncated game leaves the input mid-tree, so no later game can be read from it.
        if (limitReached) {
            endReached = true;
        }

        return retval;
    }

    /**
     * Parse nodes (properties) that start with ';'.
     * <p>
     * NOTE: All parse methods assume token has been read and is in currentToken
     *
     * @param container
     * @param isRoot
     * @return NodeDataContainer
     * @throws IOException
     * @throws SGFReadError
     */
    protected NodeDataContainer readNodes(NodeDataContainer container,
                                          boolean isRoot)
            throws IOException, SGFReadError {

        // Cancellation is polled once per node.
        if (cancelStatus != null) {
            cancelStatus.checkCancel();
        }

        // Move past the ';' if present
        if (tokenizer.isSGFSymbol(';')) {
            tokenizer.getSGFNextToken();
        }

        // See maxDepth: the check comes after ';' is consumed, and the counter drops before the
        // node is read.
        if (limitEnabled) {
            if (maxDepth < 0) {
                limitReached = true;
            }
            if (limitReached) {
                // Null here makes readTree return its partial tree, because it checks limitReached
                // after each call.
                return null;
            }
            maxDepth--;
        }

        NodeDataContainer retval = null;

        // Each kind of warning is issued once per node, however many properties trigger it.
        boolean gameInfoWarned = false;
        boolean rootWarned = false;

        // A node ends at the next structural symbol. ";;" gives no properties and returns null.
        while (!tokenizer.isSGFSymbol(')') && !tokenizer.isSGFSymbol('(')
                && !tokenizer.isSGFSymbol(';'))
        {
            // create data container if it doesn't exist
            if (retval == null) {
                // Created lazily, so the container's start line is that of its first property.
                retval = new NodeDataContainer(tokenizer.getLineNumber());
            }

            String token = tokenizer.getSGFToken();

            // A null token means a symbol such as '[' or ':' stands where a property name should
            // be.
            if (token == null) {
                throw new SGFSyntaxError(tokenizer, SGFReadError.SGF_WARN_MISSING_NAME, "");
            }

            tokenizer.getSGFNextToken();

            GenericProperty prop = PropertyFactory.getProperty(token);
            GenericPropertyFamily family = prop.getPropertyFamily();

            // Ignored properties still have their values read, to keep the tokenizer in step; they
            // are just not stored.
            boolean ignoreProperty = ignoredProperties != null &&
                    ignoredProperties.contains(prop.getSGFId());
            //  check group (0x10 = game info, 8 = root)
            boolean gameInfo = (container != null) &&
                            (family.getGroup() & 0x10) != 0;
            // Root properties outside the root node are read and warned about, but dropped.
            boolean rootWarning = (!isRoot) && ((family.getGroup() & 8) != 0);
            boolean addProperty = !gameInfo && !rootWarning;

            // create warnings if needed
            if (gameInfo) {
                if (!gameInfoWarned) {
                    tokenizer.addWarning(new SGFReadWarning(tokenizer,
                                                    SGFReadError.SGF_WARN_NOT_ALLOWED,
                                                    false));
                }
                gameInfoWarned = true;
            }
            if (rootWarning) {
                if (!rootWarned) {
                    tokenizer.addWarning(new SGFReadWarning(tokenizer,
                                                            SGFReadError.SGF_WARN_ROOT_NOT_ALLOWED));
                }
                rootWarned = true;
            }
            // read all property values for the token from input
            //
            if (retval.isPropertyPresent(prop)) {
                tokenizer.addWarning(new SGFReadWarning(tokenizer,
                                                        SGFReadError.SGF_WARN_PROPERTY_REPEATED,
                                                        false));
            }

            String value1;
            String value2;
            // Only properties that take more than one value split on ':'. For the others a ':'
            // stays part of the text.
            boolean multipleValue = prop.getMaxValueCount() > 1;

            do {
                if (tokenizer.isSGFSymbol('[')) {
                    // read the next token optionally preserving newline and space within the value
                    // use the 'variable' mode to read multiple property values.
                    tokenizer.getSGFVariable(multipleValue,
                                             prop.allowNewLine(0),
                                             prop.allowSpace(0));

                    // null/null means an empty value; "" is used below for an empty part beside a
                    // ':'.
                    if (tokenizer.isSGFSymbol(']')) {
                        // there is no value
                        value1 = null;
                        value2 = null;
                    } else {
                        // get first value
                        if (!multipleValue) {
                            value1 = tokenizer.getSGFToken();
                            tokenizer.getSGFNextToken();
                            value2 = null;
                        } else {
                            if (tokenizer.isSGFSymbol(':')) {
                                // there is no first value and a second value is present. Ex: B [:m14]
                                value1 = "";
                            } else {
                                value1 = tokenizer.getSGFToken();
                                tokenizer.getSGFNextToken();
                            }

                            // The second part is read with ':' not splitting, so any further ':'
                            // stays inside value2.
                            if (tokenizer.isSGFSymbol(':')) {
                                // second value present
                                tokenizer.getSGFVariable(false,
                                                         prop.allowNewLine(1),
                                                         prop.allowSpace(1));
                                if (tokenizer.isSGFSymbol(']')) {
                                    // there is no second value
                                    value2 = "";
                                } else {
                                    // get second value
                                    value2 = tokenizer.getSGFToken();
                                    tokenizer.getSGFNextToken();
                                }
                            } else {
                                value2 = null;
                            }
                        }
                    }

                    // Both value branches must stop on ']'; anything else breaks the property.
                    if (!tokenizer.isSGFSymbol(']')) {
                        throw new SGFSyntaxError(tokenizer, SGFReadError.SGF_WARN_MISSING, "]");
                    }

                    tokenizer.getSGFNextToken();
                } else {
                    // A name with no '[' is still added with null values. The loop then ends, and
                    // the current token is taken as the next property name.
                    value1 = null;
                    value2 = null;
                    tokenizer.addWarning(new SGFSyntaxError(tokenizer,
                                                            SGFReadError.SGF_WARN_MISSING, "["));
                }

                if (!ignoreProperty) {
                    if (addProperty) {
                        propertyParser.addNodeData(tokenizer, retval, prop, value1, value2);
                    } else if (gameInfo) {
                        // Place game info properties into the game info container, unless
                        // the property is already present there and can't be repeated.

                        List<PropertyValue> currentData = container.getProperty(prop);

                        if (prop.isRepetitionAllowed() || currentData == null) {
                            propertyParser.addNodeData(tokenizer, container, prop, value1, value2);
                        } else {
                            // create a comment property that describes the repeated property value
                            // in this node. The value is: ID data data2

                            propertyParser.addNodeData(tokenizer,
                                                       retval,
                                                       PropertyFactory.getProperty("C"),
                                                       prop.getSGFId() + ": " + value1 + " " + value2,
                                                       (String) null);
                        }
                    }
                }
            } while (tokenizer.isSGFSymbol('['));
        }

        // No properties: readTree substitutes an empty node.
        if (retval == null) {
            return null;
        }

        // process Multiple Group (4) properties.

        int groupFlags = retval.getGroupFlags();
        // Bit 4 marks group-4 properties. Such a node is split only when it also has flag 2 or is
        // the root node.
        if ((groupFlags & 4) != 0) {
            if ((groupFlags & 2) != 0 || isRoot) {
                // split containers. Move all multiple items out of the 'regular' container
                // into a second container that follows the first one.

                NodeDataContainer firstContainer = new NodeDataContainer(retval.getStartLine());
                NodeDataContainer secondContainer = new NodeDataContainer(retval.getStartLine());
                // The pair is chained through nextContainer, so readTree must walk to the last
                // link before attaching the next node.
                firstContainer.setNextContainer(secondContainer);

                Iterator<GenericProperty> it = retval.getPropertyIterator();
                while (it.hasNext()) {
                    GenericProperty property     = it.next();
                    List<PropertyValue>            properties   = retval.getProperty(property);
                    GenericPropertyFamily          family       = property.getPropertyFamily();

                    if ((family.getGroup() & 4) != 0) {
                        secondContainer.addProperty(property, properties);
                    } else {
                        firstContainer.addProperty(property, properties); // shares ref with retval
                    }
                }

                // now return the new root
                retval = firstContainer;
            }
        }


        return retval;
    }

    /**
     * Node sequence contains nodes and/or trees.
     * <p>
     * NOTE: token read ('(') assumed processed and is in currentToken. Don't read
     * next token until the token is no longer needed.
     *
     * @param isRoot
     * @param rootGameInfo
     * @return NodeDataContainer
     * @throws SGFReadError
     * @throws IOException
     */
    protected NodeDataContainer readTree(boolean isRoot,
                                         NodeDataContainer rootGameInfo)
            throws IOException, SGFReadError {

        // Returns null when the current token is not '(', and for an empty "()".
        NodeDataContainer firstNode = null;
        NodeDataContainer currentNode = null;

        // sequence is terminated by ')' or it's empty
        if (tokenizer.isSGFSymbol('(')) {
            tokenizer.getSGFNextToken();

            NodeDataContainer prevTree = null;

            // process sequence or node

            while (!tokenizer.isSGFSymbol(')')) {
                // before processing any sequence or node, check if tree begins with '('
                // Legal and common case: sequence begins with a single sequence containing variations

                if (tokenizer.isSGFSymbol('(')) {
                    // Variations need a parent node, so a tree that opens with '(' gets an empty
                    // node inserted, with a warning.
                    if (currentNode == null) {
                        tokenizer.addWarning(new SGFReadWarning(tokenizer,
                                                                SGFReadError.SGF_WARN_ROOT_MISSING, false));
                        currentNode = new NodeDataContainer(tokenizer.getLineNumber());
                        firstNode = currentNode;
                    }

                    // set next sequence to be contained in another but remember
                    // what node needs to get it in case there are variations.

                    int lineNumber = tokenizer.getLineNumber();
                    // The first subtree continues the current line through nextContainer. Later
                    // subtrees form the firstChild/sibling chain.
                    NodeDataContainer nextSequence = readTree(false, rootGameInfo);
                    if (limitReached) {
                        return firstNode;
                    }

                    // "()" becomes an empty node.
                    if (nextSequence == null) {
                        // empty sequence: use an empty node
                        nextSequence = new NodeDataContainer(lineNumber);
                    }
                    currentNode.setNextContainer(nextSequence);
                    if (limitReached) {
                        return firstNode;
                    }

                    // multiple sequences means variations
                    //
                    prevTree = null;
                    // Each non-root readTree consumes its own ')' and the next token, so this sees
                    // the next '(' or the closing ')'.
                    while (tokenizer.isSGFSymbol('(')) {
                        nextSequence = readTree(false, rootGameInfo);

                        if (prevTree == null) {
                            currentNode.setFirstChild(nextSequence);
                        } else {
                            prevTree.setSibling(nextSequence);
                        }

                        prevTree = nextSequence;
                    }

                    if (limitReached) {
                        return firstNode;
                    }

                    if (!tokenizer.isSGFSymbol(')')) {
                        throw new SGFSyntaxError(tokenizer, SGFReadError.SGF_WARN_MISSING, ")");
                    }

                    // Nodes cannot follow variations in a sequence; the check above demands ')'.
                    break;
                }

                // read one node of the tree and set link to get to the next container
                // later, as the trees are being read.

                NodeDataContainer nextContainer = readNodes(rootGameInfo, isRoot && (firstNode == null));
                if (limitReached) {
                    return firstNode;
                }

                if (nextContainer == null) {
                    // empty node
                    nextContainer = new NodeDataContainer(tokenizer.getLineNumber());
                }

                if (firstNode == null) {
                    firstNode = nextContainer;
                }

                // This node receives game info found later in this tree. The new value goes down
                // to subtrees but not back to the caller.
                if ((nextContainer.getGroupFlags() & 0x10) != 0) {
                    setGameInfoPresent(true);
                    rootGameInfo = nextContainer;
                }

                if (currentNode != null) {
                    currentNode.setNextContainer(nextContainer);
                }

                currentNode = nextContainer;

                NodeDataContainer tmp;
                // readNodes may return a chained pair, so move to its last container.
                while ((tmp = currentNode.getNextContainer()) != null) {
                    currentNode = tmp;
                }
            }

            // read next token past the ')' unless this is the root tree

            if (tokenizer.isSGFSymbol(')')) {
                // The root tree leaves ')' current so the reader does not go past the game.
                // Subtrees advance so the caller sees what follows.
                if (!isRoot) {
                    tokenizer.getSGFNextToken();
                }
            } else {
                throw new SGFSyntaxError(tokenizer, SGFReadError.SGF_WARN_MISSING, ")");
            }
        }

        return firstNode;
    }

    // ---------------------------------------------------------- public API

    /**
     * Checks if there is another game to parse.
     *
     * @return true if there is a parsed or unparsed game to read.
     */
    public boolean hasNext() throws IOException, SGFReadError {
        if (pendingContainer != null) {
            return true;
        }

        if (endReached) {
            return false;
        }

        // Parsed in lenient mode and cached for next(); null means no further game.
        pendingContainer = readGame(false);
        return pendingContainer != null;
    }

    /**
     * (Optionally parse and) return next NodeDataContainer from list.
     *
     * @return the next NodeDataContainer from the list.
     */
    public NodeDataContainer next() throws IOException, SGFReadError {
        if (pendingContainer != null) {
            NodeDataContainer nodeDataContainer = pendingContainer;
            pendingContainer = null;
            return nodeDataContainer;
        } else if (endReached) {
            return null;
        } else {
            return readGame(false);
        }
    }

    /**
     * Read one game SGF record from the input.
     */
    public int parseFile() throws IOException, SGFReadError {
        // fileType -1 means detect from the header; depth 0 disables the limit.
        return parseFile(-1, null, 0);
    }

    public int parseFile(int fileType, String fileName, int maxDepth)
            throws IOException, SGFReadError {
        // The return value names the format: 2 NGF, 3 GIB, 1 UGI, 0 plain SGF.
        int retval = 3;
        this.limitEnabled = maxDepth > 0;
        this.maxDepth = maxDepth;
        this.limitReached = false;
        // Drop any game left over from an earlier call.
        pendingContainer = null;

        if (fileType == 2) {
            // NGF format
            pendingContainer = new NGFImport().readGame(tokenizer,
                                                        fileName,
                                                         limitEnabled,
                                                         this.maxDepth);
            retval = 2;
        } else if (fileType == 3) {
            // GIB format
            pendingContainer = new GIBImport().readGame(tokenizer,
                                                        fileName,
                                                        limitEnabled,
                                                        this.maxDepth);
        } else {
            // On success the stream is reset to the '[' or '(' that was found, so the chosen
            // reader starts there.
            retval = tokenizer.skipSGFHeader();

            if (retval == 1) {
                // UGI format
                pendingContainer = new UGIImport().readGame(tokenizer,
                                                            fileName,
                                                            limitEnabled,
                                                            this.maxDepth);
            } else {
                // Plain SGF format
                pendingContainer = readGame(true);
            }
        }

        return retval;
    }
}
