package cn.m4399.operate;

/**
 * The pre-login state of the current one-key login provider: the carrier's result code, the
 * operator (0 mobile, 1 unicom, 2 telecom, 3 other, as Carrier's order), the provider that answered
 * and the masked phone number.
 */
public class PreLoginStatus2 {
    private final long code;
    private final int operatorType;
    private final int providerType;
    private final String maskedPhone;
    private final boolean newPhoneNo;

    public PreLoginStatus2(long code, int operatorType, int providerType, String maskedPhone) {
        this(code, operatorType, providerType, maskedPhone, false);
    }

    public PreLoginStatus2(long code, int operatorType, int providerType, String maskedPhone,
                           boolean newPhoneNo) {
        this.code = code;
        this.operatorType = operatorType;
        this.providerType = providerType;
        this.maskedPhone = maskedPhone;
        this.newPhoneNo = newPhoneNo;
    }

    public boolean isNewPhoneNo() {
        return newPhoneNo;
    }

    public int getOperatorType() {
        return operatorType;
    }

    @Override
    public String toString() {
        return "PreLoginStatus2{code=" + code + ", operatorType=" + operatorType
                + ", providerType=" + providerType + ", maskedPhone='" + maskedPhone + "'}";
    }
}
