/*
 * Interprets compiled scripts from one bundled resource. load() reads the shared value table and
 * sizes the script array. start() or resume() arms execution, and each run() call executes blocks
 * until a block stops it or the current script's end is reached. Scripts are decoded lazily into
 * short arrays, and string operands go into a shared pool whose indices the blocks store. A call
 * pushes the current script and position onto a fixed eight-frame stack, and a return pops it.
 * state and nextScript are package-visible so other code can see why execution stopped.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class ScriptEngine {
    /**
     * Signed bytes from the resource header; condition operands of type 10 are indices into this
     * table.
     */
    private static byte[] valueTable;
    /**
     * Shared string pool; a slot holding "" is free and readOperand reuses it, so indices stored
     * in blocks stay valid while their script is loaded.
     */
    private static Vector strings = new Vector();
    /**
     * scripts[id][block] is a decoded block: [0] opcode, [1] operand count, then (type, value)
     * pairs, or for opcode -1 five-value terms followed by a jump offset; a null entry means not
     * loaded.
     */
    private static short[][][] scripts;
    /**
     * Operand values of the current block without their types, sized for ten.
     */
    private static short[] args;
    /**
     * Each frame holds the caller's {scriptIndex, pc}; eight frames.
     */
    private static short[][] callStack;
    private static int stackDepth;
    private static short scriptIndex;
    private static short pc;
    private static boolean running;
    private static String resourcePath;
    /**
     * 0 after reset, 1 after start or resume, 2 after pause, 3 after opcode 1 hands off to
     * nextScript.
     */
    static int state;
    static int nextScript;

    private static int opcode = 0;

    /**
     * Must run before the other entry points: it is the only path that reads the value table and
     * allocates the scripts array, and it loads script 0 eagerly.
     */
    static void load() {
        try {
            resourcePath = "/res/date/s.bin";
            callStack = new short[8][2];
            stackDepth = 0;
            scriptIndex = 0;
            pc = 0;
            loadScript(scriptIndex, false);
            args = new short[10];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Consumes the header so the stream sits at the start of the per-script offset table; when
     * skipping, tableSize + 2 covers the table bytes plus the script-count short.
     */
    private static void readHeader(DataInputStream stream, boolean skipTable) {
        try {
            short tableSize = stream.readShort();
            if (skipTable) {
                stream.skip(tableSize + 2);
            } else {
                valueTable = new byte[tableSize];
                for (int i = 0; i < tableSize; i++) {
                    valueTable[i] = stream.readByte();
                }
                int numScripts = stream.readShort();
                // Replaces the whole array, dropping every loaded script.
                scripts = new short[numScripts][][];
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * With uncheckedLoad true this does nothing for a script that is already loaded; with false it
     * rereads the header and reallocates scripts, so only load() passes false.
     */
    private static void loadScript(int scriptId, boolean uncheckedLoad) {
        try {
            if (uncheckedLoad && scripts[scriptId] != null) {
                return;
            }

            DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream(resourcePath));

            readHeader(stream, uncheckedLoad);

            // skip the offset table up to this script's entry, then jump to its data
            stream.skip(scriptId << 1);
            // The offset is counted from just past the entry that was read.
            stream.skip(stream.readShort());
            short numBlocks = stream.readShort();
            scripts[scriptId] = new short[numBlocks][];

            for (int i = 0; i < numBlocks; i++) {
                int idx = 0;
                short token = stream.readShort();
                short argCount = stream.readByte();
                // conditions store five values per term plus a trailing jump offset
                if (token == -1) {
                    // Example: two terms give 2 + 10 + 1 = 13 shorts, with the jump offset at
                    // index 12.
                    scripts[scriptId][i] = new short[2 + argCount * 5 + 1];
                } else {
                    // Example: three operands give 2 + 6 = 8 shorts.
                    scripts[scriptId][i] = new short[2 + (argCount << 1)];
                }
                short[] scriptBlock = scripts[scriptId][i];
                scriptBlock[idx++] = token;
                scriptBlock[idx++] = argCount;

                for (int j = 0; j < argCount; j++) {
                    // A condition term is operand, operator byte, operand; a plain block has one
                    // operand per argument.
                    if (token == -1) {
                        readOperand(stream, scripts[scriptId][i], idx);
                        idx += 2;
                        scripts[scriptId][i][idx++] = stream.readByte();
                    }
                    readOperand(stream, scripts[scriptId][i], idx);
                    idx += 2;
                }
                if (token == -1) {
                    // The jump offset is read after all terms into the last slot.
                    scripts[scriptId][i][idx] = stream.readShort();
                }
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Blanks the pool slots of this script's string operands so they can be reused, then drops the
     * decoded blocks; a later loadScript decodes them again.
     */
    private static void unloadScript(int scriptId) {
        try {
            if (scripts[scriptId] == null) {
                return;
            }

            for (int i = 0; i < scripts[scriptId].length; i++) {
                // Only blocks with a non-negative opcode are scanned, so condition blocks with
                // their five-value layout and the other negative opcodes are passed over.
                if (scripts[scriptId][i][0] >= 0) {
                    for (int j = 0; j < scripts[scriptId][i][1]; j++) {
                        short datatype = scripts[scriptId][i][2 + (j << 1)];
                        if (datatype == 13 || datatype == 14) {
                            short addr = scripts[scriptId][i][3 + (j << 1)];
                            strings.setElementAt("", addr);
                        }
                    }
                }
            }
            scripts[scriptId] = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes a (type, value) pair at object[p] and object[p+1]: types 13 and 14 store a pool
     * index, 10, 11, 12 and 17 a short, and 15 and 16 a byte; any other type stores 0.
     */
    private static void readOperand(DataInputStream stream, short[] object, int p) {
        try {
            byte datatype = stream.readByte();
            short intArg = 0;
            switch (datatype) {
                case 13:
                case 14: {
                    StringBuffer buffer = new StringBuffer();
                    short numChars = stream.readShort();
                    for (int i = 0; i < numChars; i++) {
                        buffer.append(stream.readChar());
                    }
                    // reuse a freed string slot if there is one
                    for (int i = 0; i < strings.size(); i++) {
                        // A string decoded as empty is stored as "" and so later counts as a free
                        // slot.
                        if (((String) strings.elementAt(i)).equals("")) {
                            strings.setElementAt(buffer.toString(), i);
                            intArg = (short) i;
                            object[p++] = datatype;
                            object[p] = intArg;
                            return;
                        }
                    }
                    strings.addElement(buffer.toString());
                    intArg = (short) (strings.size() - 1);
                }
                break;
                case 10:
                case 11:
                case 12:
                case 17:
                    intArg = stream.readShort();
                    break;
                case 15:
                case 16:
                    intArg = stream.readByte();
            }
            object[p++] = datatype;
            object[p] = intArg;
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Returns at once unless start or resume set running; otherwise it executes blocks until
     * running turns false or pc passes the end of the current script.
     */
    static void run() {
        if (!running) {
            return;
        }
        step:
        do {
            try {
                // Leaving the script's range returns to the caller frame and reloads its script if
                // needed. With an empty stack the engine resets, and because reset clears running,
                // the loop condition stops before reading the now-null script.
                while (pc < 0 || pc >= scripts[scriptIndex].length) {
                    if (stackDepth > 0) {
                        stackDepth--;
                        scriptIndex = callStack[stackDepth][0];
                        pc = callStack[stackDepth][1];
                        loadScript(scriptIndex, true);
                    } else {
                        reset();
                        continue step;
                    }
                }
                // For every opcode except -1, values are copied from indices 3, 5, 7 and so on,
                // and pc advances before dispatch, so a call (-2) saves the position of the next
                // block.
                if ((opcode = scripts[scriptIndex][pc][0]) != -1) {
                    short argCount = scripts[scriptIndex][pc][1];
                    int idx = 3;
                    for (int i = 0; i < argCount; i++) {
                        args[i] = scripts[scriptIndex][pc][idx];
                        idx += 2;
                    }
                    pc++;
                }
                switch (opcode) {
                    case 1: {
                        short script = args[0];
                        // With state 0 the handoff is ignored and execution continues.
                        if (state != 0) {
                            state = 3;
                            running = false;
                            nextScript = script;
                        }
                    }
                    break;
                    case 2: {
                        UiHelper.screen.showText(args[0], (String) strings.elementAt(args[1]), args[2] == 1);
                        pause();
                    }
                    break;
                    case 3: {
                        MainGameCanvas.setPaletteMode(args[0] != 0);
                        pause();
                    }
                    break;
                    case 4: {
                        UiHelper.screen.setVisible(args[0], args[1] != 0);
                    }
                    break;
                    case 5: {
                        UiHelper.screen.moveTo(args[0], args[1], args[2], args[3], args[4] != 0);
                        // Only a flagged move pauses the script.
                        if (args[4] != 0) {
                            pause();
                        }
                    }
                    break;
                    case 6: {
                        UiHelper.screen.setValue(args[0], args[1]);
                    }
                    break;
                    case 7: {
                        UiHelper.screen.setArea(args[0], args[1], args[2], args[3], args[4]);
                    }
                    break;
                    case 9: {
                        MainGameCanvas.stopPalette();
                        pause();
                    }
                    break;
                    case 8: {
                        UiHelper.screen.clear();
                    }
                    break;
                    case 10: {
                        MainGameCanvas.resetPalette();
                    }
                    break;
                    case -6: {
                        unloadScript(args[0]);
                    }
                    break;
                    case -1: {
                        // conditional block: on the first failing term, jump past the guarded code
                        boolean result = true;
                        // pc was not advanced for a condition block, so it still indexes that
                        // block.
                        short argCount = scripts[scriptIndex][pc][1];
                        for (int i = 0; i < argCount; i++) {
                            result = false;
                            int idx = 2 + i * 5;
                            short regId = scripts[scriptIndex][pc][idx++];
                            short op1 = scripts[scriptIndex][pc][idx++];
                            short operator = scripts[scriptIndex][pc][idx++];
                            short datatype = scripts[scriptIndex][pc][idx++];
                            short op2 = scripts[scriptIndex][pc][idx++];
                            short op1n = op1;
                            short op2n = op2;
                            // Type 10 means the value indexes valueTable; other types compare the
                            // stored value directly.
                            if (regId == 10) {
                                op1n = valueTable[op1n];
                            }
                            if (datatype == 10) {
                                op2n = valueTable[op2n];
                            }
                            // Operator codes: 10 ==, 11 !=, 12 <, 13 >, 14 <=, 15 >=; any other
                            // code leaves result false and takes the jump.
                            switch (operator) {
                                case 12:
                                    result = op1n < op2n;
                                    break;
                                case 15:
                                    result = op1n >= op2n;
                                    break;
                                case 10:
                                    result = op1n == op2n;
                                    break;
                                case 13:
                                    result = op1n > op2n;
                                    break;
                                case 14:
                                    result = op1n <= op2n;
                                    break;
                                case 11:
                                    result = op1n != op2n;
                            }
                            if (!result) {
                                int last = scripts[scriptIndex][pc].length - 1;
                                short jmpOffset = scripts[scriptIndex][pc][last];
                                // Example: failing at pc 5 with offset 3 sets pc to 9, skipping
                                // blocks 6 to 8.
                                pc += jmpOffset + 1;
                                break;
                            }
                        }
                        // Also reached with zero terms, which falls through to the next block.
                        if (result) {
                            pc++;
                        }
                    }
                    break;
                    case 12: {
                        UiHelper.screen.fadeIn(args[0], 2);
                    }
                    break;
                    case 13: {
                        UiHelper.screen.fadeOut(args[0], 2);
                    }
                    break;
                    case 14: {
                        UiHelper.screen.update();
                    }
                    break;
                    case 15: {
                        UiHelper.screen.setState(args[0], args[1]);
                    }
                    break;
                    case 11: {
                        if (args[0] == 0) {
                            UiHelper.screen.hideAll();
                        } else {
                            UiHelper.screen.show(args[0], true);
                        }
                    }
                    break;
                    case -5: {
                        loadScript(args[0], true);
                    }
                    break;
                    case -4: {
                        // Clears the call stack and stops the engine, unloading every script.
                        stackDepth = 0;
                        pc = 0;
                        reset();
                    }
                    break;
                    case -3: {
                        // Return to the caller frame, or reset when the stack is empty.
                        if (stackDepth > 0) {
                            stackDepth--;
                            scriptIndex = callStack[stackDepth][0];
                            pc = callStack[stackDepth][1];
                        } else {
                            reset();
                        }
                    }
                    break;
                    case -2: {
                        // Call: the saved pc already points past this block.
                        callStack[stackDepth][0] = scriptIndex;
                        callStack[stackDepth][1] = pc;
                        stackDepth++;
                        scriptIndex = args[0];
                        pc = 0;
                        loadScript(scriptIndex, true);
                    }
                }
            } catch (Exception ex) {
                // A failing step is logged and the loop goes on from the current pc.
                ex.printStackTrace();
            }
        } while (running && pc < scripts[scriptIndex].length);
    }

    /**
     * Stops execution and unloads every script, freeing their pool strings; stackDepth and pc are
     * left as they are.
     */
    static void reset() {
        state = 0;
        running = false;
        int len = scripts.length;
        for (int i = 0; i < len; i++) {
            unloadScript(i);
        }
    }

    /**
     * Ends the current run() loop after this block; state becomes 2 only if a run was started, so
     * an idle engine stays at 0.
     */
    private static void pause() {
        if (state != 0) {
            state = 2;
        }
        running = false;
    }

    /**
     * Resumes only from a pause (2) or handoff (3) and returns whether it did; run() must then be
     * called to continue from the saved pc.
     */
    static boolean resume() {
        if (state == 2 || state == 3) {
            state = 1;
            running = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Begins scriptId at its first block and loads it if needed; the call stack is not cleared
     * here.
     */
    static void start(int scriptId) {
        state = 1;
        running = true;
        scriptIndex = (short) scriptId;
        pc = 0;
        loadScript(scriptId, true);
    }
}
