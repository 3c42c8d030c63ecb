package payment.codes;

/**
 * Links ISO 4217 alphabetic names to their numeric codes. Each constant also holds a country code,
 * a language and a primary flag. Only numericCode has a getter.
 */
public enum CurrencyCode {
    /**
     * This constant has numeric code 0, so fromNumericCode(0) returns Unsupported rather than
     * null.
     */
    Unsupported("", "", false, 0),

    //These are a part of ISO 4217 standard
    USN("", "", false, 997), //	US Dollar (Next day)
    USS("", "", false, 998),//	US Dollar (Same day)
    AFN("", "", false, 971),//      Afghani
    /**
     * Numeric codes below 100 are stored as plain ints without leading zeros. DZD is 12, not
     * "012", so padded strings need converting to int before lookup.
     */
    DZD("", "", false, 12),//	Algerian Dinar
    ARS("", "", false, 32),//	Argentine Peso
    AMD("", "", false, 51),//	Armenian Dram
    AWG("", "", false, 533),//	Aruban Guilder
    AUD("", "", false, 36),//	Australian Dollar
    AZN("", "", false,  944),//	Azerbaijanian Manat
    BSD("", "", false, 44),//	Bahamian Dollar
    BHD("", "", false, 48),//	Bahraini Dinar
    THB("", "", false, 764),//	Baht
    PAB("", "", false, 590),//	Balboa
    BBD("", "", false, 52),//	Barbados Dollar
    BYR("", "", false, 974),//	Belarussian Ruble
    BZD("", "", false, 84),//	Belize Dollar
    BMD("", "", false, 60),//	Bermudian Dollar (customarily known as Bermuda Dollar)
    VEF("", "", false, 937),//	Bolivar Fuerte
    BOB("", "", false, 68),//	Boliviano
    XBA("", "", false, 955),//	Bond Markets Unit European Composite Unit (EURCO)
    BRL("", "", false, 986),//	Brazilian Real
    BND("", "", false, 96),//	Brunei Dollar
    BGN("", "", false, 975),//	Bulgarian Lev
    BIF("", "", false, 108),//	Burundi Franc
    /**
     * Along with USD, this is one of only two constants with a country code and language set. It
     * pairs "CA" with "fr" and is not primary.
     */
    CAD("CA", "fr", false, 124),//  CAD = Canadian Dollar
    CVE("", "", false, 132),//	Cape Verde Escudo
    KYD("", "", false, 136),//	Cayman Islands Dollar
    XOF("", "", false, 952),//	CFA Franc BCEAO
    XAF("", "", false, 950),//	CFA franc BEAC
    XPF("", "", false, 953),//	CFP Franc
    CLP("", "", false, 152),//	Chilean Peso
    /**
     * A testing code, yet fromNumericCode resolves 963 to XTS like any real currency.
     */
    XTS("", "", false, 963),//	Code reserved for testing purposes
    COP("", "", false, 170),//	Colombian Peso
    KMF("", "", false, 174),//	Comoro Franc
    BAM("", "", false, 977),//	Convertible Marks
    NIO("", "", false, 558),//	Cordoba Oro
    CRC("", "", false, 188),//	Costa Rican Colon
    HRK("", "", false, 191),//	Croatian Kuna
    CUP("", "", false, 192),//	Cuban Peso
    CYP("", "", false, 196),//	Cyprus Pound Gold
    CZK("", "", false, 203),//	Czech Koruna
    GMD("", "", false, 270),//	Dalasi
    DKK("", "", false, 208),//	Danish Krone
    MKD("", "", false, 807),//	Denar
    DJF("", "", false, 262),//	Djibouti Franc
    STD("", "", false, 678),//	Dobra
    DOP("", "", false, 214),//	Dominican Peso
    VND("", "", false, 704),//	Dong
    XCD("", "", false, 951),//	East Caribbean Dollar
    EGP("", "", false, 818),//	Egyptian Pound
    SVC("", "", false, 222),//	El Salvador Colon
    ETB("", "", false, 230),//	Ethiopian Birr
    EUR("", "", false, 978),//	Euro
    XBB("", "", false, 956),//	European Monetary Unit (E.M.U.-6)
    XBD("", "", false, 958),//	European Unit of Account17(E.U.A.-17)
    XBC("", "", false, 957),//	European Unit of Account9(E.U.A.-9)
    FKP("", "", false, 238),//	Falkland Islands Pound
    FJD("", "", false, 242),//	Fiji Dollar
    HUF("", "", false, 348),//	Forint
    CDF("", "", false, 976),//	Franc Congolais
    GHS("", "", false, 936),//	Ghana Cedi
    GIP("", "", false, 292),//	Gibraltar Pound
    XAU("", "", false, 959),//	Gold
    HTG("", "", false, 332),//	Gourde
    PYG("", "", false, 600),//	Guarani
    GNF("", "", false, 324),//	Guinea Franc
    GWP("", "", false, 624),//	Guinea-Bissau Peso
    GYD("", "", false, 328),//	Guyana Dollar
    HKD("", "", false, 344),//	Hong Kong Dollar
    UAH("", "", false, 980),//	Hryvnia
    ISK("", "", false, 352),//	Iceland Krona
    INR("", "", false, 356),//	Indian Rupee
    IRR("", "", false, 364),//	Iranian Rial
    IQD("", "", false, 368),//	Iraqi Dinar
    JMD("", "", false, 388),//	Jamaican Dollar
    JOD("", "", false, 400),//	Jordanian Dinar
    KES("", "", false, 404),//	Kenyan Shilling
    PGK("", "", false, 598),//	Kina
    LAK("", "", false, 418),//	Kip
    EEK("", "", false, 233),//	Kroon
    KWD("", "", false, 414),//	Kuwaiti Dinar
    MWK("", "", false, 454),//	Kwacha
    /**
     * Shares the name Kwacha with MWK. Only the numeric code, 894 versus 454, tells them apart.
     */
    ZMK("", "", false, 894),//	Kwacha
    AOA("", "", false, 973),//	Kwanza
    MMK("", "", false, 104),//	Kyat
    GEL("", "", false, 981),//	Lari
    LVL("", "", false, 428),//	Latvian Lats
    LBP("", "", false, 422),//	Lebanese Pound
    ALL("", "", false, 8),//	Lek
    HNL("", "", false, 340),//	Lempira
    SLL("", "", false, 694),//	Leone
    LRD("", "", false, 430),//	Liberian Dollar
    LYD("", "", false, 434),//	Libyan Dinar
    SZL("", "", false, 748),//	Lilangeni
    LTL("", "", false, 440),//	Lithuanian Litas
    LSL("", "", false, 426),//	Loti
    MGA("", "", false, 969),//	Malagascy Ariary
    MYR("", "", false, 458),//	Malaysian Ringgit
    MTL("", "", false, 470),//	Maltese Lira
    TMM("", "", false, 795),//	Manat
    MUR("", "", false, 480),//	Mauritius Rupee
    MZN("", "", false, 943),//	Metical
    MXN("", "", false, 484),//	Mexican Peso
    MXV("", "", false, 979),//	Mexican Unidad de Inversion (UDI)
    MDL("", "", false, 498),//	Moldovan Leu
    MAD("", "", false, 504),//	Moroccan Dirham
    BOV("", "", false, 984),//	Mvdol
    NGN("", "", false, 566),//	Naira
    ERN("", "", false, 232),//	Nakfa
    NAD("", "", false, 516),//	Namibian Dollar
    NPR("", "", false, 524),//	Nepalese Rupee
    AND("", "", false, 532),//	Netherlands Antillian Guilder
    ILS("", "", false, 376),//	New Israeli Sheqel
    RON("", "", false, 946),//	New Leu
    TWD("", "", false, 901),//	New Taiwan Dollar
    TRY("", "", false, 949),//	New Turkish Lira
    NZD("", "", false, 554),//	New Zealand Dollar
    BTN("", "", false, 64),//	Ngultrum
    KPW("", "", false, 408),//	North Korean Won
    NOK("", "", false, 578),//	Norwegian Krone
    PEN("", "", false, 604),//	Nuevo Sol
    MRO("", "", false, 478),//	Ouguiya
    TOP("", "", false, 776),//	Pa'anga
    PKR("", "", false, 586),//	Pakistan Rupee
    XPD("", "", false, 964),//	Palladium
    MOP("", "", false, 446),//	Pataca
    UYU("", "", false, 858),//	Peso Uruguayo
    PHP("", "", false, 608),//	Philippine Peso
    XPT("", "", false, 962),//	Platinum
    GBP("", "", false, 826),//	Pound Sterling
    BWP("", "", false, 72),//	Pula
    QAR("", "", false, 634),//	Qatari Rial
    GTQ("", "", false, 320),//	Quetzal
    ZAR("", "", false, 710),//	Rand
    OMR("", "", false, 512),//	Rial Omani
    KHR("", "", false, 116),//	Riel
    MVR("", "", false, 462),//	Rufiyaa
    IDR("", "", false, 360),//	Rupiah
    RUB("", "", false, 643),//	Russian Ruble
    RWF("", "", false, 646),//	Rwanda Franc
    SHP("", "", false, 654),//	Saint Helena Pound
    SAR("", "", false, 682),//	Saudi Riyal
    XDR("", "", false, 960),//	SDR (Special Drawing Right)
    RSD("", "", false, 941),//	Serbian Dinar
    SCR("", "", false, 690),//	Seychelles Rupee
    XAG("", "", false, 961),//	Silver
    SGD("", "", false, 702),//	Singapore Dollar
    SKK("", "", false, 703),//	Slovak Koruna
    SBD("", "", false, 90),//	Solomon Islands Dollar
    KGS("", "", false, 417),//	Som
    SOS("", "", false, 706),//	Somali Shilling
    TJS("", "", false, 972),//	Somoni
    LKR("", "", false, 144),//	Sri Lanka Rupee
    SDG("", "", false, 938),//	Sudanese Pound
    SRD("", "", false, 968),//	Surinam Dollar
    SEK("", "", false, 752),//	Swedish Krona
    CHF("", "", false, 756),//	Swiss Franc
    SYP("", "", false, 760),//	Syrian Pound
    BDT("", "", false, 50),//	Taka
    WST("", "", false, 882),//	Tala
    TZS("", "", false, 834),//	Tanzanian Shilling
    KZT("", "", false, 398),//	Tenge
    /**
     * Resolvable like the others, so fromNumericCode(999) returns XXX.
     */
    XXX("", "", false, 999),//	The codes assigned for transactions where no currency is involved
    TTD("", "", false, 780),//	Trinidad and Tobago Dollar
    MNT("", "", false, 496),//	Tugrik
    TND("", "", false, 788),//	Tunisian Dinar
    AED("", "", false, 784),//	UAE Dirham
    UGX("", "", false, 800),//	Uganda Shilling
    COU("", "", false, 970),//	Unidad de Valor Real
    CLF("", "", false, 990),//	Unidades de fomento
    UYI("", "", false, 940),//	Uruguay Peso en Unidades Indexadas (UI)
    /**
     * The only constant with primary set to true.
     */
    USD("US", "en", true, 840),//	US Dollar
    UZS("", "", false, 860),//	Uzbekistan Sum
    VUV("", "", false, 548),//	Vatu
    CHE("", "", false, 947),//	WIR  Bank  (complementary  currency)
    CHW("", "", false, 948),//	WIR  Bank  (complementary  currency)
    KRW("", "", false, 410),//	Won
    YER("", "", false, 886),//	Yemeni Rial
    JPY("", "", false, 392),//	Yen
    CNY("", "", false, 156),//	Yuan China
    ZWD("", "", false, 716),//	Zimbabwe Dollar
    PLN("", "", false, 985);//   Zloty


    private final String countryCode;
    private final String language;
    private final boolean primary;
    private final int numericCode;

    CurrencyCode(String countryCode, String language, boolean primary, int numericCode) {

        this.countryCode = countryCode;
        this.language = language;
        this.primary = primary;
        this.numericCode = numericCode;
    }

    public int getNumericCode() {
        return numericCode;
    }

    /**
     * The alphabetic ISO 4217 code, as java.util.Currency.getInstance expects it.
     */
    public String getCurrencyCode() {
        return this == AND ? "ANG" : name();
    }

    public String getCountry() {
        return countryCode;
    }

    public String getLanguage() {
        return language;
    }

    public boolean hasMultipleCountriesForLanguage() {
        return primary;
    }

    /**
     * Scans all constants in declaration order and returns the first match. An unlisted code
     * returns null, not Unsupported, so callers must check for null.
     */
    public static CurrencyCode fromNumericCode(int numericCode) {
        for (CurrencyCode currencyCode : CurrencyCode.values()) {
            if (currencyCode.getNumericCode() == numericCode) {
                return currencyCode;
            }
        }
        return null;
    }
}
