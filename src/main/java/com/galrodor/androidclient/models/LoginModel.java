/*
 * Read-only holder for the login answer. CartSingleton starts with an empty instance whose fields
 * are null until a sign-in result replaces it. UpdatePasswordFragment reads the session id for its
 * "token" header and userInfo._id's $oid string for its body. The address and card entries are
 * Serializable, so they can go into a Bundle, while LoginModel and UserInfoList themselves are
 * not.
 */
package com.galrodor.androidclient.models;

import java.io.Serializable;
import java.util.List;

/**
 * The answer of customer/login: the session token and the signed-in customer.
 */
public class LoginModel {
    /**
     * The session token; UpdatePasswordFragment sends it as the "token" header.
     */
    private String sessionId;
    private UserInfoList userInfo;

    public String getSessionId() {
        return sessionId;
    }

    public UserInfoList getUserInfo() {
        return userInfo;
    }

    public static class UserInfoList {
        /**
         * The id arrives wrapped as {"$oid": ...}, so callers use get$oid() to get the string.
         */
        private OidModel _id;
        private String firstName;
        private String lastName;
        private String tel;
        private String email;
        private boolean newsSubscribe;
        /**
         * The birthday is kept as a plain String, unlike order dates, which use DateModel.
         */
        private String birthday;
        private List<AddressBookList> addressBook;
        private List<CardsList> cards;

        public OidModel get_id() {
            return _id;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getTel() {
            return tel;
        }

        public String getEmail() {
            return email;
        }

        public boolean isNewsSubscribe() {
            return newsSubscribe;
        }

        public String getBirthday() {
            return birthday;
        }

        public List<AddressBookList> getAddressBook() {
            return addressBook;
        }

        public List<CardsList> getCards() {
            return cards;
        }

        /**
         * One saved address. CartSingleton can hold a single entry of this type through
         * setAddressBook.
         */
        public static class AddressBookList implements Serializable {
            private OidModel _id;
            private String name;
            private String city;
            private String postcode;
            private String address1;
            private String address2;
            /**
             * houseNo is a String, so it can hold values that are not numbers.
             */
            private String houseNo;

            public OidModel get_id() {
                return _id;
            }

            public String getName() {
                return name;
            }

            public String getCity() {
                return city;
            }

            public String getPostcode() {
                return postcode;
            }

            public String getAddress1() {
                return address1;
            }

            public String getAddress2() {
                return address2;
            }

            public String getHouseNo() {
                return houseNo;
            }
        }

        /**
         * One stored card. The number and the expiry date are kept exactly as the text received.
         */
        public static class CardsList implements Serializable {
            private OidModel _id;
            private String type;
            private String cardNumber;
            private String holderName;
            private String expireDate;
            private BillingAddress billingAddress;

            public OidModel get_id() {
                return _id;
            }

            public String getType() {
                return type;
            }

            public String getCardNumber() {
                return cardNumber;
            }

            public String getHolderName() {
                return holderName;
            }

            public String getExpireDate() {
                return expireDate;
            }

            public BillingAddress getBillingAddress() {
                return billingAddress;
            }

            /**
             * Unlike AddressBookList, the billing address has a county and no id or name.
             */
            public static class BillingAddress implements Serializable {
                private String city;
                private String postcode;
                private String address1;
                private String address2;
                private String houseNo;
                private String county;

                public String getCity() {
                    return city;
                }

                public String getPostcode() {
                    return postcode;
                }

                public String getAddress1() {
                    return address1;
                }

                public String getAddress2() {
                    return address2;
                }

                public String getHouseNo() {
                    return houseNo;
                }

                public String getCounty() {
                    return county;
                }
            }
        }
    }
}
