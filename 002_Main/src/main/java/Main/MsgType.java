/*
 * Byte tags for message kinds, five distinct values from 0 to 4.
 */
package Main;

class MsgType{
  	static final byte portInfo = 0;
        static final byte msgsInfo = 1;
        static final byte ok = 2;
        static final byte again = 3;
        static final byte no = 4;
}
