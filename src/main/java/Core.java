// The game's globals (statics) and its steps: a step of an entity's script is a Core with its opcode.
public class Core {
    public int opcode;

    public Core(int opcode) {
        this.opcode = opcode;
    }
    // part 2

    // part 3

    // part 4

    // part 5

    // part 6

    // part 7

    // part 8

    // part 9
}
