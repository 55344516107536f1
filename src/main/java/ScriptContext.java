import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads a script file and runs it through an EventCommandRunner, one frame at a time.
 *
 * Script file /s/<id>.txt (UTF-8), one command per line:
 *   # comment
 *   :name            label
 *   op arg arg ...   EventCommandRunner command 0..45; an argument is an int or a "quoted string"
 *   goto name        jump
 *   if v name        jump when the last query result equals v
 *   end              end of script (also op 45 and the end of the file)
 * Arguments are numbered from 0 after the op, ints and strings alike.
 * A jump to an earlier line waits for the next frame, so polling loops do not hang.
 */
public final class ScriptContext {

    /**
     * Negative markers so they cannot clash with command numbers 0..45.
     */
    private static final int END = -1;
    private static final int GOTO = -2;
    private static final int IF = -3;

    /** Token values: ints as numbers, strings as text; next[p] is the command after the one at p */
    private int[] num;
    private String[] str;
    private int[] next;

    public int pc;
    public int result;
    public boolean running;
    public boolean waiting;
    public long wakeAt;

    /** Loads /s/<id>.txt and starts it at its first line; false if there is no such file */
    public boolean start(int id) {
        running = false;
        waiting = false;
        wakeAt = 0;
        result = 0;
        pc = 0;
        Vector lines = new Vector();
        Hashtable labels = new Hashtable();
        // Counts tokens, not lines. A label stores the token position of the next command, and a
        // label at the end of the file points at the END slot.
        int size = 0;
        try {
            InputStream in = Game.class.getResourceAsStream("/s/" + id + ".txt");
            if (in == null) {
                return false;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            int from = 0;
            while (from < text.length()) {
                int to = text.indexOf('\n', from);
                if (to < 0) {
                    to = text.length();
                }
                // trim also drops a trailing \r from CRLF files.
                String line = text.substring(from, to).trim();
                from = to + 1;
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                if (line.charAt(0) == ':') {
                    // Hashtable.put replaces the old value, so a repeated label keeps its last
                    // position.
                    labels.put(line.substring(1).trim(), new Integer(size));
                    continue;
                }
                Vector tokens = split(line);
                lines.addElement(tokens);
                size += tokens.size();
            }
        } catch (Exception e) {
            return false;
        }
        // The extra slot holds END, so running past the last line stops the script.
        num = new int[size + 1];
        str = new String[size + 1];
        next = new int[size + 1];
        int p = 0;
        for (int i = 0; i < lines.size(); i++) {
            Vector tokens = (Vector) lines.elementAt(i);
            int start = p;
            for (int k = 0; k < tokens.size(); k++, p++) {
                String t = (String) tokens.elementAt(k);
                if (t.charAt(0) == '"') {
                    // The marking quote is dropped and num stays 0 for string arguments.
                    str[p] = t.substring(1);
                    continue;
                }
                str[p] = t;
                if (k == 0 && t.equals("end")) {
                    num[p] = END;
                } else if (k == 0 && t.equals("goto")) {
                    num[p] = GOTO;
                } else if (k == 0 && t.equals("if")) {
                    num[p] = IF;
                } else if (k == 1 && num[start] == GOTO || k == 2 && num[start] == IF) {
                    num[p] = ((Integer) labels.get(t)).intValue();
                } else {
                    num[p] = Integer.parseInt(t);
                }
            }
            // next is filled only at the first token of each line, which is all run and IF read.
            next[start] = p;
        }
        num[size] = END;
        running = true;
        return true;
    }

    /** Splits a line into tokens; a quoted string keeps its leading quote as a mark */
    private static Vector split(String line) {
        Vector tokens = new Vector();
        int i = 0;
        int len = line.length();
        while (i < len) {
            char c = line.charAt(i);
            if (c == ' ' || c == '\t' || c == '\r') {
                i++;
            } else if (c == '"') {
                // An unclosed quote takes the rest of the line.
                int end = line.indexOf('"', i + 1);
                if (end < 0) {
                    end = len;
                }
                tokens.addElement(line.substring(i, end));
                i = end + 1;
            } else {
                int end = i;
                while (end < len && line.charAt(end) != ' ' && line.charAt(end) != '\t') {
                    end++;
                }
                tokens.addElement(line.substring(i, end));
                i = end;
            }
        }
        return tokens;
    }

    /** Runs commands until the script waits, loops back or ends; call once a frame */
    public void run(EventCommandRunner runner) {
        if (!running) {
            return;
        }
        if (waiting) {
            if (!Game.actionDone) {
                return;
            }
            waiting = false;
        }
        // Several commands run in one frame. The loop stops on a wait, a delay, the end, or a
        // backward jump.
        while (running && !waiting && Game.now >= wakeAt) {
            int p = pc;
            int op = num[p];
            if (op == END) {
                running = false;
            } else if (op == GOTO || op == IF) {
                pc = op == GOTO ? num[p + 1] : result == num[p + 1] ? num[p + 2] : next[p];
                // A jump to the same or an earlier line ends this frame, so a polling loop runs
                // once per frame.
                if (pc <= p) {
                    return;
                }
            } else {
                runner.opcode = op;
                runner.execute(p + 1);
                runner.opcode = -1;
                // op 32 and unknown ops do not advance: move on to the next line
                if (pc == p) {
                    pc = next[p];
                }
                // op 45 ends the script
                running = !Game.scriptEnded;
            }
        }
    }

    public int getInt(int argOff, int index) {
        return num[argOff + index];
    }

    public String getString(int argOff, int index) {
        return str[argOff + index];
    }

    public void advance(int argOff, int argCount) {
        pc = argOff + argCount;
    }

    /** Stores a query's result and moves past the arguments it read */
    public void setResult(int argOff, int argCount, int value) {
        result = value;
        pc = argOff + argCount;
    }

    /** Waits until Game.actionDone is set */
    public void suspend(int argOff) {
        // run then returns at once on every frame until Game.actionDone; pc is left as the handler
        // set it.
        waiting = true;
    }

    public void delay(int argOff, int ms) {
        // Checked before each command by run's loop, so it takes effect before the next command.
        wakeAt = Game.now + ms;
    }
}
