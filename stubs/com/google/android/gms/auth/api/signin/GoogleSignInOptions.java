/*
 * Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInOptions:
 * what a sign-in asks for (the scopes, the e-mail, the profile).
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions implements Api.ApiOptions.HasOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
            new GoogleSignInOptions(Collections.singleton(new Scope("openid")), false, true);

    private final Set<Scope> scopes;
    private final boolean email;
    private final boolean profile;

    private GoogleSignInOptions(Set<Scope> scopes, boolean email, boolean profile) {
        this.scopes = Collections.unmodifiableSet(new LinkedHashSet<Scope>(scopes));
        this.email = email;
        this.profile = profile;
    }

    @Override
    public String toString() {
        return "GoogleSignInOptions{scopes=" + scopes + ", email=" + email + ", profile=" + profile + "}";
    }

    public static final class Builder {
        private final Set<Scope> scopes;
        private boolean email;
        private boolean profile;

        public Builder(GoogleSignInOptions options) {
            this.scopes = new LinkedHashSet<Scope>(options.scopes);
            this.email = options.email;
            this.profile = options.profile;
        }

        /**
         * This only sets the flag, whereas Play services also adds the email scope (and
         * requestProfile the profile scope) to the requested scopes.
         */
        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            this.scopes.add(scope);
            Collections.addAll(this.scopes, scopes);
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, email, profile);
        }
    }
}
