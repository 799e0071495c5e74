/**
 * Evaluates postfix expressions read from GameState's input stream, each a list of tagged ints run
 * on its own value stack. parse reads a count byte, then for each expression a short operand count
 * and that many ints, and binds each expression to a Navigator whose visited flags and counters
 * back the indirect operands. evaluateAll runs every expression as a dry run in which assignments
 * compute their result but store nothing, while evaluateAllWriting runs them with stores enabled.
 * Both return true only if each expression yields true. Function-call operands hand resolved
 * arguments to the Navigator, which can report a value through setResult into the shared static
 * result.
 */
final class Expression
{
  /**
   * Postfix program of literal values, references and opcodes, each kind marked by its high tag
   * bits as tested by the is* helpers below.
   */
  private int[] operands;
  /**
   * Sized to the operand count, which bounds the depth because each operand leaves at most one new
   * value on the stack.
   */
  private int[] stack;
  private int stackTop = 0;
  /**
   * When false, setValue computes assignment results without writing to the Navigator.
   */
  private boolean writeMode;
  private static final int TRUE_VALUE = 1;
  private static final int NULL_VALUE = 0;
  /**
   * Shared slot that a called function can fill through setResult; it is reset to TRUE_VALUE
   * before each call, so a function that sets nothing yields true.
   */
  private static int result;
  /**
   * Navigator whose visited flags and counters the indirect operands read and write, and which
   * runs function calls.
   */
  private Navigator scope;
  
  static Expression[] parse(Navigator navigator)
  {
    int i;
    // A count of zero or less returns null, which evaluateAll and evaluateAllWriting treat as
    // true.
    if ((i = GameState.readByte()) <= 0) return null;
    Expression[] arrayOfExpression = new Expression[i];
    
    for (int j = 0; j < i; j++)
      parseOperands(navigator, arrayOfExpression[j] = new Expression());
    return arrayOfExpression;
  }
  
  private static void parseOperands(Navigator navigator, Expression expression)
  {
    expression.scope = navigator;
    // The short cast keeps the sign, so a count read as 0x8000 or above becomes negative and
    // leaves operands null, which evaluate treats as true.
    short s = (short)GameState.readShort();
    expression.operands = null;
    if (s <= 0) return;
    expression.operands = new int[s];
    expression.stack = new int[expression.operands.length];
    if (expression.operands == null) return;
    for (int i = 0; i < expression.operands.length; i++) {
      expression.operands[i] = GameState.readInt();
    }
  }
  
  static boolean evaluateAll(Expression[] expression)
  {
    boolean bool = true;
    if (expression == null) return bool;
    
    // Every expression runs, because evaluate() sits to the left of && and so is never skipped
    // once bool turns false.
    for (int i = 0; i < expression.length; i++) {
      Expression localExpression;
      (localExpression = expression[i]).writeMode = false;
      bool = localExpression.evaluate() && bool;
    }
    
    return bool;
  }
  
  static boolean evaluateAllWriting(Expression[] expression)
  {
    boolean bool = true;
    if (expression == null) return bool;
    
    for (int i = 0; i < expression.length; i++) {
      Expression localExpression;
      (localExpression = expression[i]).writeMode = true;
      bool = localExpression.evaluate() && bool;
    }
    
    return bool;
  }
  
  private boolean evaluate()
  {
    if (operands == null) {
      return true;
    }
    
    stackTop = 0;
    
    // Plain values are pushed; opcodes pop their inputs and push one result. Opcodes 5, 30, 23 and
    // 25 take one input, 16 takes three, and all others take two.
    for (int i = 0; i < operands.length; i++) {
      int operand = operands[i];
      if (isOpcode(operand))
      {
        if (isFunctionCall(operand)) {
          evaluateFunctionCall(operand);
        } else {
          int j = getOpcode(operand);
          if (j != 5 && j != 30 && j != 23 && j != 25) {
            if (j == 16) {
              evaluateTernaryOperator(j);
            } else {
              evaluateBinaryOperator(j);
            }
          } else {
            evaluateUnaryOperator(j);
          }
        }
      } else {
        push(operand);
      }
    }
    
    // A well-formed expression leaves exactly one value; any other depth falls to the default
    // branch and counts as true.
    switch (stackTop)
    {
    case 1: 
      // a result that is neither true nor false counts as true
      if ((stack[0] != TRUE_VALUE) && (stack[0] != 0))
      {
        pop();
        return true;
      }
      if (pop() == TRUE_VALUE) {
        return true;
      }
      return false;
    
    default: 
      new StringBuffer().append(">>>> Error: Invalid DIA data type + ").append(stackTop); }
    
    return true;
  }
  
  private void push(int i) {
    stack[(stackTop++)] = i;
  }
  
  private int pop() { return stack[(--stackTop)]; }
  
  private void evaluateFunctionCall(int operand)
  {
    // Bits 16-23 hold the argument count and the low 16 bits the function id, so 0x60020007 pops
    // two arguments for function 7.
    int i = operand >> 16 & 0xFF;
    int j = getOpcode(operand);
    
    result = TRUE_VALUE;
    
    // arguments were pushed in order, so they come off the stack reversed
    int[] args = new int[i];
    for (int k = i - 1; k >= 0; k--) {
      args[k] = getValue(pop());
    }
    
    // With an inactive scope the call is skipped and the TRUE_VALUE set above is pushed.
    if (scope.active) {
      scope.executeFunction(j, args, writeMode);
    }
    push(result);
  }
  
  private void evaluateUnaryOperator(int i) {
    int operand = pop();
    int value;
    // Opcode 5 negates a boolean constant, 30 inverts the bits of a variable, 25 negates it
    // arithmetically, and 23 pushes the variable operand unchanged, keeping a reference a
    // reference. Any other pairing pushes TRUE_VALUE.
    if (isConstant(operand) && i == 5) {
      value = getValue(operand) == 0 ? TRUE_VALUE : 0;
    } else if (isVariable(operand) && i == 30) {
      value = getValue(operand) ^ 0xFFFFFFFF;
      // Clearing bits 28-30 and setting bit 28 tags the result as a direct variable; getOpcode
      // reverses this, so -1 becomes 0x9FFFFFFF and reads back as -1.
      value = value & 0x8FFFFFFF | 0x10000000;
    } else if (isVariable(operand) && i == 25) {
      value = (getValue(operand) ^ 0xFFFFFFFF) + 1;
      value = value & 0x8FFFFFFF | 0x10000000;
    } else if (isVariable(operand) && i == 23) {
      value = operand;
    } else {
      new StringBuffer().append(">>>> Error: EvaluateUnaryOperator() - Invalid DIA data type or operator: ").append(i);
      value = TRUE_VALUE;
    }
    
    push(value);
  }
  
  /**
   * The right operand comes off first, then the left. Both must be boolean constants or both int
   * variables, otherwise TRUE_VALUE is pushed. In the constant branch, v1 holds the right value
   * and v2 the left.
   */
  private void evaluateBinaryOperator(int i) { int operand2 = pop();
    int operand1 = pop();
    
    if ((isConstant(operand2)) && (isConstant(operand1))) {
      boolean v1 = getValue(operand2) != 0;
      boolean v2 = getValue(operand1) != 0;
      switch (i) {
      case 22: 
        push((v1) && (v2) ? TRUE_VALUE : 0);
        return;
      case 1: 
        push((!v1) && (!v2) ? 0 : TRUE_VALUE);
        return;
      case 19: 
        push(v1 == v2 ? TRUE_VALUE : 0);
        return;
      case 4: 
        push(v1 != v2 ? TRUE_VALUE : 0);
        return;
      case 14: 
        // Assignment needs an indirect left operand; the truth of the right operand is stored and
        // returned.
        if (isIndirect(operand1)) { push(setValue(operand1, v1 ? 1 : 0)); return; }
        break;
      }
    } else if ((isVariable(operand2)) && (isVariable(operand1))) {
      int v1 = getValue(operand2);
      int v2 = getValue(operand1);
      switch (i) {
      case 19: 
        push(v2 == v1 ? TRUE_VALUE : 0);
        return;
      case 4: 
        push(v2 != v1 ? TRUE_VALUE : 0);
        return;
      // Comparisons read left against right. For 7, 3 and opcode 17, v2 is 7 and v1 is 3, so
      // TRUE_VALUE is pushed.
      case 17: 
        push(v2 > v1 ? TRUE_VALUE : 0);
        return;
      case 0: 
        push(v2 >= v1 ? TRUE_VALUE : 0);
        return;
      case 15: 
        push(v2 < v1 ? TRUE_VALUE : 0);
        return;
      case 2: 
        push(v2 <= v1 ? TRUE_VALUE : 0);
        return;
      case 9: 
        // Arithmetic and bitwise results are retagged as variables, keeping the sign bit and the
        // low 28 bits.
        push(v2 + v1 & 0x8FFFFFFF | 0x10000000);
        return;
      case 11: 
        push(v2 - v1 & 0x8FFFFFFF | 0x10000000);
        return;
      case 10: 
        push(v2 * v1 & 0x8FFFFFFF | 0x10000000);
        return;
      case 12: 
        push(v2 / v1 & 0x8FFFFFFF | 0x10000000);
        return;
      case 6: 
        push(v2 % v1 & 0x8FFFFFFF | 0x10000000);
        return;
      case 8: 
        push(v2 & v1 & 0x8FFFFFFF | 0x10000000);
        return;
      case 28: 
        push((v2 | v1) & 0x8FFFFFFF | 0x10000000);
        return;
      case 24: 
        push((v2 ^ v1) & 0x8FFFFFFF | 0x10000000);
        return;
      // Assignment (14) and the compound forms (29 add, 27 subtract, 21 and, 20 or, 7 xor, 18
      // multiply, 26 divide, 3 remainder) write into the indirect left operand through setValue.
      case 14: 
        if (isIndirect(operand1)) { push(setValue(operand1, v1)); return; }
        break;
      case 29: 
        if (isIndirect(operand1)) { push(setValue(operand1, v2 + v1)); return; }
        break;
      case 27: 
        if (isIndirect(operand1)) { push(setValue(operand1, v2 - v1)); return; }
        break;
      case 21: 
        if (isIndirect(operand1)) { push(setValue(operand1, v2 & v1)); return; }
        break;
      case 20: 
        if (isIndirect(operand1)) { push(setValue(operand1, v2 | v1)); return; }
        break;
      case 7: 
        if (isIndirect(operand1)) { push(setValue(operand1, v2 ^ v1)); return; }
        break;
      case 18: 
        if (isIndirect(operand1)) { push(setValue(operand1, v2 * v1)); return; }
        break;
      case 26: 
        if (isIndirect(operand1)) { push(setValue(operand1, v2 / v1)); return; }
        break;
      case 3: 
        if (isIndirect(operand1)) { push(setValue(operand1, v2 % v1)); return; }
        break;
      }
    }
    new StringBuffer().append(">>>> Error: EvaluateBinaryOperator() - Invalid DIA data type or operator: ").append(i);
    // Reached by mixed operand types, an unknown opcode, or an assignment whose left side is not
    // indirect.
    push(TRUE_VALUE);
  }
  
  private void evaluateTernaryOperator(int i) {
    // Pops the else value, then the then value, then the condition. A nonzero constant condition
    // selects operand1 and zero selects operand2, since getOpcode(0) is 0. The chosen operand is
    // pushed as is, not resolved; a variable condition pushes TRUE_VALUE.
    int operand2 = pop();
    int operand1 = pop();
    int operand0 = pop();
    int value;
    
    if ((isConstant(operand0)) && (i == 16)) {
      value = getValue(operand0) != getOpcode(0) ? operand1 : operand2;
    } else {
      new StringBuffer().append(">>>> Error: EvaluateTernaryOperator() - Invalide DIA data type or operator: ").append(i);
      value = TRUE_VALUE;
    }
    
    push(value);
  }
  
  private int getValue(int operand) { int value = 0;
    // Direct operands yield their payload; indirect constants read scope.visited as 1 or 0, and
    // indirect variables read scope.counters, with the payload as the index.
    if (!isIndirect(operand)) return getOpcode(operand);
    if (isConstant(operand)) {
      value = scope.visited[getOpcode(operand)] ? 1 : 0;
    } else if (isVariable(operand)) value = scope.counters[getOpcode(operand)];
    return value;
  }
  
  private int setValue(int operand, int value) {
    // Returns the assigned value in stack form, 1 or 0 for a constant and a variable-tagged int
    // for a variable. The Navigator arrays change only in writeMode.
    int result = 0;
    int index = getOpcode(operand);
    if (isConstant(operand)) {
      if (writeMode) scope.visited[index] = (value != 0);
      result = value != 0 ? TRUE_VALUE : 0;
    } else if (isVariable(operand)) {
      if (writeMode) scope.counters[index] = value;
      result = value & 0x8FFFFFFF | 0x10000000;
    }
    return result;
  }
  
  /**
   * Bit 30 marks an opcode and bit 29 a reference, so both together mark a function call. Bit 28
   * marks an int variable, and its absence a boolean constant.
   */
  private static boolean isOpcode(int i) { if ((i & 0x40000000) != 0) return true;
    return false;
  }
  
  private static boolean isFunctionCall(int i) { if ((i & 0x60000000) == 0x60000000) return true;
    return false;
  }
  
  private static boolean isIndirect(int i) { if ((i & 0x20000000) != 0) return true;
    return false;
  }
  
  private static boolean isConstant(int i) { if (!isVariable(i)) return true;
    return false;
  }
  
  private static boolean isVariable(int i) { if ((i & 0x10000000) != 0) return true;
    return false;
  }
  
  private static int getOpcode(int i) {
    // Opcodes give their low 16 bits. Values lose tag bits 28-30, and when bit 31 is set those
    // bits are filled back in, so a negative 28-bit payload sign-extends.
    if (isOpcode(i)) return i & 0xFFFF;
    if ((i & 0x80000000) != 0) return i | 0x70000000;
    return i & 0x8FFFFFFF;
  }
  
  /**
   * Tags the reported value as a variable, so 5 becomes 0x10000005.
   */
  public static void setResult(int i) { result = (i & 0x8FFFFFFF | 0x10000000); }
}
