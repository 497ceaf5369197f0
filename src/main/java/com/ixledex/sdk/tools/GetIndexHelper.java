/*
 * Works out from a command tree alone what an indexed read of an array would return, without
 * sending anything. The array is an ARRAY command, possibly wrapped by ARRAY_SET_ITEM commands
 * whose payload is [target, index or index path, value]. tryGetIndexValue normalizes the read path
 * and walks it through resolveKnownValue. That method looks through sets that do not touch the
 * path and follows those that do. tryApplySetIndexChain folds a set chain into a fresh ARRAY
 * command; setPath copies each payload along the way, so the input commands are left unchanged.
 * Any shape it cannot read locally gives an unknown lookup or null, never a guess. VALUE commands
 * stand for their first payload element, and an empty VALUE counts as unknown.
 */
package com.ixledex.sdk.tools;

import com.ixledex.utils.Command;
import com.ixledex.utils.CommandType;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public final class GetIndexHelper {

    private GetIndexHelper() {}

    /**
     * Returns unknown when the command is null or any index is not a byte, short, int or long. For
     * example, indexes [VALUE(1), VALUE(0)] over ARRAY[ARRAY[a,b], c] give a known b, read at path
     * {1,0}... that is, path {1,0} over ARRAY[x, ARRAY[a,b]] gives a.
     */
    public static LocalValueLookup tryGetIndexValue(Command command, Object[] indexes) {
        long[] normalized = normalizeIntegralIndexes(indexes);
        if (command == null || normalized == null) {
            return LocalValueLookup.unknown();
        }

        return resolveKnownValue(command, normalized, 0);
    }
    
    /**
     * Sets never change length, so the loop walks down set-item targets to the base ARRAY. For
     * example, SET(SET(ARRAY[a,b,c],0,x),1,y) gives 3. If the chain ends at anything other than an
     * ARRAY with a payload, the result is -1.
     */
    public static int getLocalArrayLength(Command command) {
        Command current = command;
        
        while (current != null &&
               current.getCommandType() == CommandType.ARRAY_SET_ITEM &&
               current.getPayload() != null &&
               current.getPayload().length >= 3) {
            Object target = current.getPayload()[0];
            current = target instanceof Command
                ? (Command) target
                : null;
        }
        
        if (current == null ||
            current.getCommandType() != CommandType.ARRAY ||
            current.getPayload() == null) {
            return -1;
        }
        
        return current.getPayload().length;
    }
    
    /**
     * Applies the sets from the innermost outward and returns a new ARRAY command holding the
     * resulting elements. Returns null when the base is not an ARRAY, a set's index is not
     * integral, or a value cannot be resolved locally. For example, SET(ARRAY[1,2],1,9) gives
     * ARRAY[1,9].
     */
    public static Command tryApplySetIndexChain(Command command) {
        if (command == null || command.getPayload() == null) {
            return null;
        }
        
        if (command.getCommandType() == CommandType.ARRAY) {
            return toLocalArray(command);
        }
        
        if (command.getCommandType() != CommandType.ARRAY_SET_ITEM ||
            command.getPayload().length < 3 ||
            !(command.getPayload()[0] instanceof Command)) {
            return null;
        }
        
        Command baseArray = tryApplySetIndexChain((Command) command.getPayload()[0]);
        // The index payload may be one integer or a path of several (an ARRAY command or a Java
        // array), which sets a nested element.
        long[] setIndexes = normalizeIntegralIndexes(new Object[]{ command.getPayload()[1] });
        LocalItem item = toLocalItem(command.getPayload()[2]);
        
        if (baseArray == null || setIndexes == null || !item.known) {
            return null;
        }
        
        return setPath(baseArray, setIndexes, 0, item.value);
    }
    
    /**
     * position counts the read indexes already used. Once all are used, the current node,
     * unwrapped, is the answer.
     */
    private static LocalValueLookup resolveKnownValue(Object node, long[] indexes, int position) {
        if (position == indexes.length) {
            return unwrapKnownValue(node);
        }

        Object unwrapped = unwrapValue(node);
        if (!(unwrapped instanceof Command)) {
            return LocalValueLookup.unknown();
        }

        Command command = (Command) unwrapped;
        if (command.getPayload() == null) {
            return LocalValueLookup.unknown();
        }
        
        if (command.getCommandType() == CommandType.ARRAY_SET_ITEM &&
            command.getPayload().length >= 3) {
            long[] setIndexes = normalizeIntegralIndexes(new Object[]{ command.getPayload()[1] });
            
            if (setIndexes == null) {
                return LocalValueLookup.unknown();
            }
            
            // The read path and the set path are compared only over their shared prefix.
            int remaining = indexes.length - position;
            int common = Math.min(remaining, setIndexes.length);
            
            for (int i = 0; i < common; i++) {
                // Any difference means this set does not touch the element being read, so the read
                // continues in the set's target with the same position. For example, read {0,1}
                // against set {1} checks the target.
                if (indexes[position + i] != setIndexes[i]) {
                    return resolveKnownValue(command.getPayload()[0], indexes, position);
                }
            }
            
            // The set path reaches deeper than the remaining read path, so the element being read
            // was changed inside. The element is rebuilt from the target and the set is applied
            // below it. For example, read {0} against set {0,2}=x gives target[0] with its item 2
            // replaced by x.
            if (setIndexes.length > remaining) {
                LocalValueLookup element = resolveKnownValue(command.getPayload()[0], indexes, position);
                LocalItem item = toLocalItem(command.getPayload()[2]);

                if (!element.isKnown() || !(element.getValue() instanceof Command) || !item.known) {
                    return LocalValueLookup.unknown();
                }

                Command elementArray = tryApplySetIndexChain((Command) element.getValue());
                if (elementArray == null) {
                    return LocalValueLookup.unknown();
                }

                long[] belowIndexes = new long[setIndexes.length - remaining];
                System.arraycopy(setIndexes, remaining, belowIndexes, 0, belowIndexes.length);

                Command updated = setPath(elementArray, belowIndexes, 0, item.value);
                return updated == null ? LocalValueLookup.unknown() : LocalValueLookup.known(updated);
            }

            // The set path is a full prefix of the read, so the rest of the read happens inside
            // the set value. For example, read {1,0} against set {1}=ARRAY[a,b] reads {0} in
            // ARRAY[a,b] and gives a.
            return resolveKnownValue(command.getPayload()[2], indexes, position + setIndexes.length);
        }

        if (command.getCommandType() == CommandType.ARRAY) {
            long index = indexes[position];
            // An out-of-range index gives unknown rather than an exception.
            if (index < 0 || index >= command.getPayload().length) {
                return LocalValueLookup.unknown();
            }

            return resolveKnownValue(command.getPayload()[(int) index], indexes, position + 1);
        }

        return LocalValueLookup.unknown();
    }
    
    /**
     * A single argument that is an ARRAY command or a Java array, even wrapped in a VALUE, is
     * spread into a path. Otherwise each argument is one index. For example, [VALUE(new
     * int[]{1,2})] gives {1,2}. Returns null for empty input or when any element, after VALUE
     * unwrapping, is not Byte, Short, Integer or Long, including null or a Double.
     */
    private static long[] normalizeIntegralIndexes(Object[] indexes) {
        if (indexes == null || indexes.length == 0) {
            return null;
        }

        List<Object> flattened = new ArrayList<>();
        Object single = indexes.length == 1 ? getPayloadValue(indexes[0]) : null;
        if (single instanceof Command && ((Command) single).getCommandType() == CommandType.ARRAY) {
            for (Object item : ((Command) single).getPayload()) {
                flattened.add(item);
            }
        } else if (single != null && single.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(single); i++) {
                flattened.add(Array.get(single, i));
            }
        } else {
            for (Object index : indexes) {
                flattened.add(index);
            }
        }

        if (flattened.isEmpty()) {
            return null;
        }

        long[] result = new long[flattened.size()];
        for (int i = 0; i < flattened.size(); i++) {
            Object index = getPayloadValue(flattened.get(i));
            if (!(index instanceof Byte) &&
                !(index instanceof Short) &&
                !(index instanceof Integer) &&
                !(index instanceof Long)) {
                return null;
            }

            result[i] = ((Number) index).longValue();
        }

        return result;
    }
    
    /**
     * A VALUE is unwrapped, and an empty one is unknown. ARRAY and set-item commands are folded
     * into a local array. Anything else, including other command kinds, is taken as a known value
     * as it stands.
     */
    private static LocalItem toLocalItem(Object item) {
        if (item instanceof Command) {
            Command command = (Command) item;
            if (command.getCommandType() == CommandType.VALUE) {
                LocalValueLookup value = unwrapKnownValue(command);
                return new LocalItem(value.isKnown(), value.getValue());
            }
            
            if (command.getCommandType() == CommandType.ARRAY ||
                command.getCommandType() == CommandType.ARRAY_SET_ITEM) {
                Command array = tryApplySetIndexChain(command);
                return new LocalItem(array != null, array);
            }
        }
        
        return new LocalItem(true, item);
    }
    
    /**
     * One element that cannot be resolved makes the whole copy null.
     */
    private static Command toLocalArray(Command arrayCommand) {
        Object[] payload = new Object[arrayCommand.getPayload().length];
        
        for (int i = 0; i < payload.length; i++) {
            LocalItem item = toLocalItem(arrayCommand.getPayload()[i]);
            if (!item.known) {
                return null;
            }
            
            payload[i] = item.value;
        }
        
        return new Command(arrayCommand.getRuntimeName(), CommandType.ARRAY, payload);
    }
    
    /**
     * Copy-on-write along the index path. Returns null when an index is out of range or an element
     * on the path is not an ARRAY command. Only the last step stores item.
     */
    private static Command setPath(Command arrayCommand, long[] indexes, int position, Object item) {
        long index = indexes[position];
        if (index < 0 || index >= arrayCommand.getPayload().length) {
            return null;
        }
        
        Object[] payload = arrayCommand.getPayload().clone();
        
        if (position == indexes.length - 1) {
            payload[(int) index] = item;
            return new Command(arrayCommand.getRuntimeName(), CommandType.ARRAY, payload);
        }
        
        if (!(payload[(int) index] instanceof Command) ||
            ((Command) payload[(int) index]).getCommandType() != CommandType.ARRAY) {
            return null;
        }
        
        Command child = setPath((Command) payload[(int) index], indexes, position + 1, item);
        if (child == null) {
            return null;
        }
        
        payload[(int) index] = child;
        return new Command(arrayCommand.getRuntimeName(), CommandType.ARRAY, payload);
    }

    /**
     * When the value is unknown, this returns the original node, so the caller's Command check
     * then sees the empty VALUE and ends with unknown.
     */
    private static Object unwrapValue(Object payloadItem) {
        LocalValueLookup value = unwrapKnownValue(payloadItem);
        return value.isKnown() ? value.getValue() : payloadItem;
    }

    /**
     * Only an empty VALUE command is unknown. Everything else is known, including null and
     * non-command objects.
     */
    private static LocalValueLookup unwrapKnownValue(Object payloadItem) {
        Object value = getPayloadValue(payloadItem);

        if (value instanceof Command) {
            Command command = (Command) value;
            if (command.getCommandType() == CommandType.VALUE &&
                command.getPayload().length == 0) {
                return LocalValueLookup.unknown();
            }
        }

        return LocalValueLookup.known(value);
    }

    /**
     * Strips one VALUE layer only. A VALUE nested inside a VALUE is returned as a command.
     */
    private static Object getPayloadValue(Object payloadItem) {
        if (payloadItem instanceof Command) {
            Command command = (Command) payloadItem;
            if (command.getCommandType() == CommandType.VALUE &&
                command.getPayload().length > 0) {
                return command.getPayload()[0];
            }
        }

        return payloadItem;
    }

    /**
     * Pairs a flag with the value so that a null value can still count as known.
     */
    private static final class LocalItem {
        private final boolean known;
        private final Object value;

        private LocalItem(boolean known, Object value) {
            this.known = known;
            this.value = value;
        }
    }
}
