/*
 * Edits GBA cheat codes for the cheat list screen. Text typed by the user is regrouped by
 * convertCodeForm into one code per line. Each line is then stripped to hex digits, reshaped into
 * one of four formats (raw, Game Shark v1/v2, Game Shark v3, Code Breaker) and checked with
 * GbaEngine.isValidCheatCode. convertUnknownCode first tries the format guessed by detectCode,
 * then the remaining formats in a fixed order. showCheatCodeDialog links the type spinner, through
 * mCheatType, to these converters and either updates the edited entry or adds a new one.
 */
package com.dormevex.gba;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.emu.gba1x.R;
import com.dormevex.common.CheatsListActivity;
import com.dormevex.common.EmuCheat;
import com.dormevex.engine.GbaEngine;

public class GbaCheatsActivity extends CheatsListActivity {
    /**
     * Holds the spinner position: 0 means detect the format automatically, and 1 to 4 are the type
     * numbers used by convertCode. It is reset each time the dialog opens and is written by the
     * spinner listener.
     */
    private int mCheatType = 0;

    /*
     * Keep only the uppercase hex digits of a code
     */
    private static String convertHex(String code) {
        // Lowercase a to f are dropped here, so callers must uppercase first, as convertCodeForm
        // does. For example, "12B3:a" yields "12B3".
        String hex = "";
        for (int i = 0; i < code.length(); i++) {
            switch (code.charAt(i)) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case 'A':
            case 'B':
            case 'C':
            case 'D':
            case 'E':
            case 'F':
                hex += code.charAt(i);
                break;
            default:
                break;
            }
        }
        return hex.trim();
    }

    public String convertUnknownCode(final String code) {
        // detectCode looks at the first line exactly as typed, before any normalization, so
        // lowercase letters or stray spaces can make it return 0.
        int formatDetected = detectCode(code);
        if (formatDetected != 0) {
            String tempCode = convertCode(formatDetected, code, false);
            if (tempCode != null)
                return tempCode;
        }

        //detected code type not match, try Game Shark v3 decode
        if (formatDetected != 3) {
            String tempCode = convertCode(3, code, false);
            if (tempCode != null)
                return tempCode;
        }

        //Game Shark v1/v2 decode
        if (formatDetected != 2) {
            String tempCode = convertCode(2, code, false);
            if (tempCode != null)
                return tempCode;
        }

        //Code Breaker decode
        if (formatDetected != 4) {
            String tempCode = convertCode(4, code, false);
            if (tempCode != null)
                return tempCode;
        }

        //Raw decode
        if (formatDetected != 1) {
            String tempCode = convertCode(1, code, false);
            if (tempCode != null)
                return tempCode;
        }

        // This is reached only when every format has failed.
        Toast.makeText(GbaCheatsActivity.this, getResources().getString(R.string.msg_error_invalid_cheat_code2), Toast.LENGTH_SHORT).show();
        return null;
    }

    /*
     * Try to reform a code to one line per code
     */
    private static String convertCodeForm(final String code) {
        // Input is uppercased before any hex filtering. Every space-separated token is first put
        // on its own line. A token under 9 characters is then joined with the token after it. For
        // example, "12345678 9abc" becomes the tokens "12345678" and "9ABC", and since the first
        // is only 8 long the result is "12345678 9ABC". A 16-digit token stays on its own.
        final String str = code.trim().toUpperCase();
        final String[] slines = str.split("\n");
        String cleaned = "";
        for (String line : slines) {
            line = line.replace("\r", "");
            final String[] parts = line.split(" ");
            // The builder starts from the text gathered so far, so tokens from all input lines
            // accumulate in order, each followed by a newline.
            final StringBuilder newLine = new StringBuilder(cleaned);
            for (String p : parts) {
                if (p.length() == 0)
                    continue;
                newLine.append(p);
                newLine.append("\n");
            }
            cleaned = newLine.toString();
        }

        final String[] lines = cleaned.split("\n");
        String decoded = "";
        int i = 0;
        while (i < lines.length) {
            if (lines[i].length() == 0) {
                i++;
            } else if (lines[i].length() < 9) {
                //try combine next line
                if (decoded.length() != 0)
                    decoded += "\n";
                decoded += lines[i++];
                // A short token at the very end has no partner and is kept alone.
                if (i < lines.length) {
                    decoded += " ";
                    decoded += lines[i++];
                }
            } else {
                if (decoded.length() != 0)
                    decoded += "\n";
                decoded += lines[i++];
            }
        }
        return decoded;
    }
    
    /*
     * Decode any cheat code
     */
    public String convertCode(int codeType, String rawCode, boolean showToast) {
        // Type 0 means the format is unknown; that case is handled by convertUnknownCode.
        if (codeType == 0)
            return null;

        rawCode = convertCodeForm(rawCode);

        final String[] lines = rawCode.split("\n");
        if (lines.length == 0)
            return null;

        String code = "";
        for (String line0 : lines) {
            //convert code base on code type
            String line = line0.trim();
            if (line.length() == 0)
                continue;
            // Listing default first does not change matching. Any type outside 1 to 4 returns null
            // at once.
            switch (codeType) {
            default:
                return null;
            case 1: //RAW
                line = convertToRaw(line);
                break;
            case 2: //Game Shark v1 & v2
                line = convertToGS(line);
                break;
            case 3: //Game Shark v3
                line = convertToGS3(line);
                break;
            case 4: //Code breaker
                line = convertToCB(line);
                break;
            }

            // One bad line rejects the whole input, and lines already converted are discarded.
            if (line == null) {
                if (showToast)
                    Toast.makeText(GbaCheatsActivity.this, getResources().getString(R.string.msg_error_invalid_cheat_code), Toast.LENGTH_SHORT).show();
                return null;
            }

            //check for line compatibility
            if (!GbaEngine.isValidCheatCode(line)) {
                if (showToast)
                    Toast.makeText(GbaCheatsActivity.this, getResources().getString(R.string.msg_error_invalid_cheat_code), Toast.LENGTH_SHORT).show();
                return null;
            }

            //add to string
            if (code.length() != 0)
                code += "\n";
            code += line;
        }
        // Input with no code line gives no code.
        return code.length() != 0 ? code : null;
    }

    /*
     * RAW: xxxxxxxx:yyyy
     */
    private static String convertToRaw(final String line0) {
        //cleanup string
        final String code = convertHex(line0);
        // Accepted lengths are 10, 12 and 16: an 8-digit address followed by 2, 4 or 8 value
        // digits. Any colon the user typed is stripped by convertHex and put back after the eighth
        // digit. For example, "0200ABCD:12" is 10 digits and comes back as "0200ABCD:12".
        final int len = code.length();
        if (len != 8+1+1 && len != 8+3+1 && len != 8+8) {
            return null;
        }
        String line = code.substring(0, 8);
        line += ":";
        line += code.substring(8);
        return line;
    }

    /*
     * Game Shark v1/v2: xxxxxxxxyyyyyyyy
     */
    private static String convertToGS(final String line0) {
        //cleanup string
        final String line = convertHex(line0);
        // Exactly 16 hex digits are required, and they are returned with no separator.
        if (line.length() != 8+8)
            return null;
        return line;
    }

    /*
     * Game Shark v3: xxxxxxxx yyyyyyyy
     */
    private static String convertToGS3(final String line0) {
        //cleanup string
        final String code = convertHex(line0);
        // Requires 16 digits, with a space inserted after the eighth: "1234567890ABCDEF" becomes
        // "12345678 90ABCDEF".
        if (code.length() != 8+8)
            return null;
        String line = code.substring(0, 8);
        line += " ";
        line += code.substring(8);
        return line;
    }

    /*
     * Code Breaker: xxxxxxxx yyyy
     */
    private static String convertToCB(final String line0) {
        //cleanup string
        final String code = convertHex(line0);
        // Requires 12 digits, split after the eighth: "8200123400FF" becomes "82001234 00FF".
        if (code.length() != 8+4)
            return null;
        String line = code.substring(0, 8);
        line += " ";
        line += code.substring(8);
        return line;
    }

    /*
     * Detect cheat code type
     */
    private static int detectCode(final String code) {
        // The format is guessed only from the shape of the first line. A colon anywhere means raw;
        // a space with length 13 means Code Breaker and with length 17 means Game Shark v3; length
        // 16 means Game Shark v1/v2. Anything else gives 0.
        final String[] lines = code.split("\n");
        if (lines.length == 0)
            return 0;
        final String line = lines[0];
        // A line under 9 characters cannot hold an 8-digit address plus a value.
        if (line.length() < 9)
            return 0;
        if (line.contains(":"))
            return 1;
        if (line.contains(" ")) {
            if (line.length() == (8 + 4 + 1))
                return 4;
            if (line.length() == (8 + 8 + 1))
                return 3;
        }
        if (line.length() == (8 + 8))
            return 2;
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.dormevex.common.CheatsListActivity#showCheatCodeDialog(com.dormevex.common.EmuCheat.CheatCode)
     */
    @Override
    protected void showCheatCodeDialog(final EmuCheat.CheatCode code) {
        //custom layout
        LayoutInflater factory = LayoutInflater.from(this);
        LinearLayout layout = (LinearLayout)factory.inflate(R.layout.cheat_dialog_gba, null);
        final EditText editName = layout.findViewById(R.id.editTextCheatName); 
        final EditText editCode = layout.findViewById(R.id.editTextCheatCode);
        final Spinner spinner = layout.findViewById(R.id.spinnerType);

        //init dialog info
        mCheatType = 0;
        editName.setText(R.string.title_new_cheat_code);
        if (code != null) {
            if (code.name != null)
                editName.setText(code.name);
            if (code.code != null) {
                editCode.setText(code.code);
                mCheatType = detectCode(code.code);
            }
        }
        // Selecting the whole name lets typing replace the default name straight away.
        editName.selectAll();

        //init spinner info
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
                android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.title_array_cheat_code_type));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mCheatType = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mCheatType = 0;
            }
        });
        spinner.setSelection(mCheatType);

        //create dialog
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(layout);
        dialog.setTitle(code == null ? R.string.menu_add : R.string.menu_edit);
        // These null listeners are placeholders; the positive and neutral buttons get their real
        // listeners after show().
        dialog.setPositiveButton(R.string.button_ok, null);
        dialog.setNeutralButton(R.string.menu_help, null);
        dialog.setNegativeButton(R.string.button_cancel, null);

        //show dialog with OnClick override
        final AlertDialog d = dialog.show();
        // The listener is attached after show() so OK can keep the dialog open when the code is
        // invalid.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String codeName = editName.getText().toString();
                String codeText = editCode.getText().toString();

                String newCodeText;
                // With automatic detection every format is tried. A chosen type is tried alone and
                // shows its own error toast.
                if (mCheatType == 0) {
                    newCodeText = convertUnknownCode(codeText);
                } else {
                    newCodeText = convertCode(mCheatType, codeText, true);
                }

                if (newCodeText != null) {
                    //edit current code
                    if (code != null) {
                        code.name = codeName;
                        code.code = newCodeText;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        //add new code
                        if (!mCheat.add(codeName, newCodeText, true)) {
                            Toast.makeText(GbaCheatsActivity.this, R.string.msg_error_add_cheat, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The code treats the last position as the entry just added.
                        final int lastPos = mCheat.getCount() - 1;
                        final EmuCheat.CheatCode newCode = mCheat.getCheatCode(lastPos);
                        mAdapter.add(newCode);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });

                        //auto check new code
                        if (newCode.enabled) {
                            ListView listView = findViewById(R.id.listView_cheat);
                            listView.setItemChecked(lastPos, true);
                        }
                    }
                    // The dialog closes only after a successful conversion; invalid input leaves
                    // it open for correction.
                    d.dismiss();
                }
            }
        });
        // Help opens without closing the editor.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });
    }
}
