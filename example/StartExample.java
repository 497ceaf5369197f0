import com.ixledex.core.handler.Handler;
import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;
import com.ixledex.utils.RuntimeName;

/**
 * Plays the calling runtime: builds commands, hands them to the back end and prints the answers.
 */
public class StartExample {
    public static void main(String[] args) {
        Command mathType = new Command(RuntimeName.Jvm, CommandType.GET_TYPE, "java.lang.Math");
        print(mathType);
        print(new Command(RuntimeName.Jvm, CommandType.INVOKE_STATIC_METHOD, mathType, "max", 17, 42));

        Command builder = print(new Command(RuntimeName.Jvm, CommandType.CREATE_INSTANCE,
                new Command(RuntimeName.Jvm, CommandType.GET_TYPE, "java.lang.StringBuilder"), "Hello"));
        print(new Command(RuntimeName.Jvm, CommandType.INVOKE_INSTANCE_METHOD, builder, "append", ", world"));
        print(new Command(RuntimeName.Jvm, CommandType.INVOKE_INSTANCE_METHOD, builder, "toString"));

        // too few arguments: the answer is an EXCEPTION command naming the cause
        print(new Command(RuntimeName.Jvm, CommandType.INVOKE_STATIC_METHOD, mathType));
    }

    private static Command print(Command command) {
        Command response = Handler.handleCommand(command);
        System.out.println(command.getCommandType() + " -> " + response);
        return response;
    }
}
