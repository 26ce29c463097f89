/*
 * Lets the user step through, rename, toggle and delete the NBB entries in DISTIData.nbbArray, and
 * saves the list as JSON when the screen pauses. The list is a flat list of strings: element 0 is
 * a leading entry, and each NBB then fills three slots starting at index (name, ID, connectable
 * flag). index is therefore 1, 4, 7 and so on, or 0 when the list is empty. onResume resets to the
 * first entry, calculateArray derives the count and the empty state, and the set methods fill the
 * views from the slots at index. Edits and deletes set listModified, which makes onPause write the
 * file.
 */
package valdazo.com.neutrinoelementplus;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.nio.charset.Charset;

public class NbbListActivity extends Activity {   //Class definition. Extends Activity. Includes button press handlers.
    private EditText nbbNameEditText;
    private Switch connectableSW;
    private Button nextNBBbutton;
    private Button deleteButton;
    private TextView listCount;
    private TextView deviceString;
    /**
     * These fields are static, so they are shared by every instance of this activity; onResume
     * resets index to 1 each time.
     */
    private static int index;   //Index into the array; each entry is a set of three (NBB name, NBB ID, NBB broadcast ability)
    private static int listSize;
    private static int nbbCount;
    private String arrayString = null;
    /**
     * Set by name edits and deletes, cleared by onResume and again after onPause writes the file.
     */
    private boolean listModified = false;
    /**
     * Guards every slot read and write; it becomes true only in setEmptyList and false again when
     * calculateArray finds at least one entry.
     */
    private boolean listEmpty = false;
    private FileOutputStream fileOut;
    private static final String TAG = "NBB List";

    @Override
    protected void onCreate(Bundle savedInstanceState) {//Method associated with the on the initialization of the app.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nbb_list); //sets the activity_nbb_list to the view.
        nbbNameEditText = findViewById(R.id.NBB_Name);   //Finds Edittext by ID
        nextNBBbutton = findViewById(R.id.NextButton); //Finds button by ID
        deleteButton = findViewById(R.id.DeleteButton);    //Finds button by ID
        listCount = findViewById(R.id.ListCount);    //Finds Textview by ID
        deviceString = findViewById(R.id.ID_String); //Finds textview by ID
        connectableSW = findViewById(R.id.ConnectableSW);  //Finds switch by ID
        nbbNameEditText.addTextChangedListener(new TextWatcher() {  //Sets text watcher listener
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}  //Does Nothing

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}  //Does nothing

            @Override
            public void afterTextChanged(Editable editable) {
                setNbbNameOnChange();}  //Sets nbb name after edit
        });
        // Writes connYES or connNO into the third slot of the current entry; setConnectable's
        // setChecked also fires this listener when it flips the state, writing back the same value
        // it just read.
        connectableSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { //Checks if listener changed.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {    //Checks if listener changed.
                if (connectableSW.isChecked()) {    //Sets connectable status if selected.
                    DISTIData.nbbArray.set(index + 2, getResources().getString(R.string.connYES));   //if on, set to yes.
                } else {
                    DISTIData.nbbArray.set(index + 2, getResources().getString(R.string.connNO));    //if off, set to no.
                }
            }
        });
    }

    @Override
    public void onResume() {    //On resume function
        super.onResume();
        index = 1;  //Sets index to 1
        listModified = false;   //sets flag to false.
        checkDelete();  //Checks if device is not connected
        calculateArray();   //Calculates array for NBB amount.
        // setText on the name field fires the text watcher, so filling in the name here also sets
        // listModified, and the next pause writes the file.
        setName();  //Sets name of device
        setID();  //sets ID of device string
        setConnectable();   //sets connectable status
    }

    @Override   //Built in method that runs when this activity is paused
    protected void onPause() {
        super.onPause();
        // The flag is reset once fileWrite returns, whether or not the write succeeded, because
        // fileWrite catches its own exceptions.
        if (listModified) { //If a change is made to the list, write it to memory.
            fileWrite();
            listModified = false;   //Reset the state of the modified boolean
        }
    }

    /**
     * Worked sizes: 1 means only the leading entry, so the list is empty; 7 gives nbbCount 7/3 =
     * 2, and index 4 shows "2 of 2". Sizes 2 and 3 match neither branch and leave the state
     * unchanged.
     */
    private void calculateArray(){  //Calculates the array of NBBs from DISTI
        listSize = DISTIData.nbbArray.size();   //Checks current size of nbbArray
        if(listSize == 1){  //If list = 1 which is only equal to DISTI first listing.
            setEmptyList(); //Sets list to empty.
        }
        else if(DISTIData.nbbArray.size() >= 4){    //List is not empty
            listEmpty = false;
            nbbCount = listSize/3;  //Divide size of listsize by 3
            // A size of exactly 4 means a single NBB, so Next is dimmed and disabled because there
            // is nothing to step to; a longer list enables it again.
            if(DISTIData.nbbArray.size() == 4){ //Checks if list only has 1 NBB.
                nextNBBbutton.setClickable(false);  //disable button
                nextNBBbutton.setAlpha(.5f);    //Set alpha value.
            } else {
                nextNBBbutton.setClickable(true);   //enable button
                nextNBBbutton.setAlpha(1f);
            }
            connectableSW.setClickable(true);
            listCount.setText(String.format("%s of %s", Integer.toString((index / 3) + 1), Integer.toString(nbbCount)));   //Sets listcount TV with appropriate NBB count value.
        }
    }

    private void setID(){   //Sets ID of device
        if(!listEmpty){ //If empty, do nothing
            deviceString.setText(DISTIData.nbbArray.get(index + 1));    //Sets the current ID text view.
        }
    }

    private void setName(){ //Sets deivce name
        if(!listEmpty){ //If empty, do nothing
            nbbNameEditText.setText(DISTIData.nbbArray.get(index)); //Gets name from nbbArray
        }
    }

    private void setConnectable(){  //Sets connectable status
        if(!listEmpty) {    //If empty, do nothing
            connectableSW.setChecked(DISTIData.nbbArray.get(index + 2).equals(getResources().getString(R.string.connYES)));    //Pulls connectable value currently in device.
        }
    }

    private void setNbbNameOnChange(){  //Sets name of device every edit
        if(!listEmpty) {    //If empty, do nothing
            // Names longer than 21 characters turn red and are not stored, so the array keeps the
            // last accepted name; listModified is still set either way.
            if(nbbNameEditText.getText().toString().length() > 21){ //Checks for name limitation
                nbbNameEditText.setTextColor(getResources().getColor(R.color.Red));
            }
            else{
                nbbNameEditText.setTextColor(getResources().getColor(R.color.Gold));
                DISTIData.nbbArray.set(index, nbbNameEditText.getText().toString());    //Sets nbb name from view to nbbArray
            }
            listModified = true;    //Set list modified to true.
        }

    }

    /**
     * Removing at the same index three times drops the name, ID and flag of the current entry,
     * because each removal shifts the later slots down by one.
     */
    public void clickDelete(View v) {  //On delete button press.
        if(DISTIData.nbbArray.size() >= 4) {    //if list not empty.
            for (int i = 0; i < 3; i++) {   //Loops three times
                DISTIData.nbbArray.remove(index);   //Removes an item from the location of the index and shifts everything down to fill hole.
            }
            // Example: with size 7 and index 4, the list shrinks to 4 and index 4 is out of range,
            // so index becomes 1. With size 4 and index 1, the list shrinks to 1, index stays 1,
            // and calculateArray then empties the view.
            if (index >= DISTIData.nbbArray.size() && index >= 4) { //Checks index bounds and resets.
                index = DISTIData.nbbArray.size()-3;
            }
            listModified = true;    //Sets list modifed to true
            calculateArray();   //Calculate array again.
            // After the last entry is removed, calculateArray has set nbbCount to 0, so the views
            // keep the empty-list text.
            if (nbbCount >= 1) {    //repopulate items
                setName();
                setID();
                setConnectable();
            }
        }
    }

    public void clickNextNBB(View v) {  //On click Next button
        // Uses the listSize from the last calculateArray. With size 7, index 4 gives 4 + 3 >= 7,
        // so the view wraps back to the first entry.
        if ((index + 3) >= listSize) {  //if current index + 3 >= list size return to start
            index = 1; //start
        } else {
            index += 3; //Add three
        }
        calculateArray();   //Calculate array
        checkDelete();  //check delete button status
        setID();    //set ID
        setName();  //set name
        setConnectable();   //set connectable
    }

    private void checkDelete(){ //check delete button
        // Delete is disabled while the BLE ready flag is set and the list has entries; in every
        // other case it is enabled.
        if(DISTIData.isBleReadyFlag() && !listEmpty){   //if connected to DISTI unit.
            deleteButton.setClickable(false);
            deleteButton.setAlpha(.5f);
        }
        else {
            deleteButton.setClickable(true);
            deleteButton.setAlpha(1f);
        }
    }

    private void setEmptyList(){    //Sets empty list values.
        // listEmpty is set before the setText calls below, so the text watcher they trigger does
        // not store the empty-list text as a name.
        listEmpty = true;
        index = 0;
        nbbCount = 0;
        listCount.setText(getResources().getString(R.string.emptyList));
        deviceString.setText(getResources().getString(R.string.emptyList));
        nbbNameEditText.setText(getResources().getString(R.string.emptyList));
        nextNBBbutton.setClickable(false);
        nextNBBbutton.setAlpha(.5f);
        deleteButton.setClickable(false);
        deleteButton.setAlpha(.5f);
        connectableSW.setClickable(false);
    }

    /**
     * Serialises the whole nbbArray, leading entry included, with Gson and writes it to the
     * app-private file named by DISTIData.fileName.
     */
    private void fileWrite(){
          if(DISTIData.nbbArray != null){   //Checks if an array exists
              try {
                  arrayString = null;   //Sets string to null
                  Gson gson = new Gson();   //Creates new gson
                  arrayString = gson.toJson(DISTIData.nbbArray);    //Converts and Stores infomration to string as JSON
                  // MODE_PRIVATE opens the file for overwrite, so each save replaces the previous
                  // contents.
                  fileOut = openFileOutput(DISTIData.fileName, MODE_PRIVATE); //Opens file and sets to private mode.
                  fileOut.write(arrayString.getBytes(Charset.forName("UTF-8"))); //Writes to the file as bytes.
                  fileOut.close();  //Closes file.
              } catch (Exception e) {
                  e.printStackTrace();  //Prints error if any occur.
              }
          }
    }
}
