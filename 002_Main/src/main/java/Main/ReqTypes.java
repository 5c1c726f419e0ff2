/*
 * Holds the numeric codes, named after device operations, that other classes in the package can
 * use; it declares no behaviour of its own. Two byte-typed codes sit beside the int-typed
 * operation codes. The numbering is sparse: some blocks are consecutive and other values are
 * skipped, so a new code must not reuse a number already taken here.
 */
package Main;

class ReqTypes {

/**
 * Converted through `myCast.intToByte`, which leaves values below 128 unchanged, so these bytes
 * equal 0 and 10.
 */
static final byte USBCMD_OK   = myCast.intToByte(0);
static final byte USBCMD_PING = myCast.intToByte(10);

/**
 * Codes 0 to 12 are consecutive; 13 and 14 are skipped, and the next group starts at 15.
 */
static final int sendInfo          = 0;
static final int setDateTime       = 1;
static final int stopAllPorts      = 2;
static final int resetAllFlash     = 3;
static final int resetCPU          = 4;
static final int writePAMsgs       = 5;
static final int factoryReset      = 6;
static final int getSerialNumber   = 7;
static final int setGains          = 8;
static final int getGains          = 9;
static final int getVersion        =10;
static final int resetDevice       =11;
static final int resetPAT          =12;
static final int auth              =15;
static final int changeAuth        =16;
static final int licenseGetLimits   =38;
static final int setIPConfig       =60;
static final int getIPConfig       =61;
static final int enableEthernet    =62;
static final int isEthEnabled      =63;
static final int licGetMax         =70;
static final int licAdd            =71;
static final int licDel            =72;
static final int licGetDescr       =73;
static final int PATSaveMsgAudio   =80;
static final int PATSaveMsgConfig  =81;
static final int PATSaveConfig     =82;
static final int PATGetConfig      =83;
static final int PATGetMsgConfig   =84;
static final int PATSetMode        =85;
static final int PATGetMsgAudio    =86;
static final int MsgConfiguredForFlex =87;
/**
 * This int code, 100, is separate from the byte `USBCMD_PING`, which is 10.
 */
static final int Ping                 =100;
static final int getFatalError        =110;
static final int getMaxFatalErrors    =111;
static final int clearFatalErrors     =112;
static final int setDeviceDefault     =120;
static final int getStats             =121;
static final int resetStats           =122;
static final int getDateTime          =125;

static final int serviceAnswerPort = 140;
static final int serviceGetCPVD    = 141;
static final int serviceGetRepCount= 142;

}
